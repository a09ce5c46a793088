/*
 * Lazily creates one shared java.util.Random behind getInstance; nextInt(range) returns 0 to
 * range-1 and, like Random, rejects a range of zero or less.
 */
package cz.dorvaria.game;

import java.util.Random;

// This is a wrapper around the Java random generator.

public class RandomGenerator
{

	private static RandomGenerator _instance = null;
	private Random mGenerator = null;

	private RandomGenerator()
	{
		this.mGenerator = new Random();
	}

	public static RandomGenerator getInstance()
	{
		if (null == _instance)
		{
			_instance = new RandomGenerator();
		}
		return _instance;
	}
	
	public int nextInt(final int range)
	{
		return this.mGenerator.nextInt(range);
	}
}
