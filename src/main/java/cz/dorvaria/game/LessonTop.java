/*
 * Groups lessons under one top-level menu entry with its own name, picture, sound, score and lock
 * flag, keeping lessons in insertion order for lookup by index.
 */
package cz.dorvaria.game;

import java.util.ArrayList;

public class LessonTop {

	String description;
	String picture;
	String name;
	String sound;
	int id;
	int score;
	boolean locked = false;
	boolean menuLev2 = false;

	private ArrayList<Lesson> mLessons = new ArrayList<Lesson>();
	
	public void addLesson(Lesson lesson) {
		mLessons.add(lesson);
	}
	
	Lesson getLesson(int i) {
		return mLessons.get(i);
	}
	
	int getLessonCount() {
		return mLessons.size();
	}
}
