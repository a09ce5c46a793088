/*
 * Plain record of one card's Czech and English labels, sounds, pictures and example sentences. Its
 * lookups pick a label or a sound by language and tense: tense 1 is present, 2 is past and any
 * other value is the participle form.
 */
package cz.dorvaria.game;

// Holds the attributes of a single card
public class Card {
	int id;
	String name_cs = "", name_cs_past = "", name_cs_participle = "";
	String picture;
	String sound_cs;
	String sound_cs_past;
	String sound_cs_participle;
	String name_en = "", name_en_past = "", name_en_participle;
	String sound_en;
	String sound_en_past;
	String sound_en_participle;
	String red_cs;
	String picture2;
	String example_en = "";
	String ex_sound_en;
	String example_en_past = "";
	String ex_sound_en_past;
	String example_en_participle = "";
	String ex_sound_en_participle;
	
	String getSound(final boolean czech, final boolean past) {
		// true maps to tense 2 and false to 1, so the participle form cannot be reached through
		// this overload.
		return getSound(czech, past ? 2 : 1);
	}
	
	String getSound(final boolean czech, final int tense) {
		// Sound fields have no initializer, so a sound that was never set comes back as null.
		return czech ? (tense == 1 ? sound_cs : tense == 2 ? sound_cs_past : sound_cs_participle) : (tense == 1 ? sound_en : tense == 2 ? sound_en_past : sound_en_participle);
	}
	
	String getLabel(final boolean czech, final boolean past) {
		return getLabel(czech, past ? 2 : 1);
	}

	String getLabel(final boolean czech, final int tense) {
		// name_en_participle has no initializer, so the English participle label can be null while
		// every other label starts as an empty string.
		return czech ? (tense == 1 ? name_cs : tense == 2 ? name_cs_past : name_cs_participle) : (tense == 1 ? name_en : tense == 2 ? name_en_past : name_en_participle);
	}
}
