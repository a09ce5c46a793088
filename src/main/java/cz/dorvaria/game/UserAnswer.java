/*
 * A plain answer record; the constructor leaves result at Java's default 0.
 */
package cz.dorvaria.game;

/**
 * One answer of the identify game: the wanted word, the name of the clicked card, the result (0
 * right, 1 wrong) and the reaction time in milliseconds.
 */
public class UserAnswer {
	String question;
	String answer;
	int result;
	int time;

	public UserAnswer(String question, String answer, int time) {
		this.question = question;
		this.answer = answer;
		this.time = time;
	}

	public boolean isCorrect() {
		// A new answer therefore reads as correct until result is set to 1.
		return result == 0;
	}
}
