/*
 * A plain data holder with package-private fields and no behaviour.
 */
package cz.dorvaria.game;

/**
 * One stored test as read by StatisticsDbAdapter.getTest.
 */
public class Test {
	long test_id;
	int lesson_id;
	long finished_ts;
	int nr_failures;
	int steps;
	int duration;
	int tense;
}
