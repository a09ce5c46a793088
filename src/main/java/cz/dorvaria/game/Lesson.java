package cz.dorvaria.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Both card lists share the same Card objects. Only mShuffleCards is ever reordered, so indices
 * into mCards stay stable.
 */
public class Lesson {

	String description;
	String picture;
	String name;
	String sound;
	int id;
	int score;
	String theory;
	boolean locked;
	boolean menuLev2 = false;
	boolean irregular_verbs = false;
	int games_enabled;
	
	/**
	 * Bit set tested by isGameEnabled against the GAME_* masks below.
	 */
	public final static int DEFAULT_GAMES = 0xFE97;
	
	public final static int GAME_LISTING = 0x01;
	public final static int GAME_PRONUNCIATION = 0x02;
	public final static int GAME_IDENTIFY = 0x04;
	public final static int GAME_IDENTIFY2 = 0x08;
	public final static int GAME_PEXESO = 0x10;
	public final static int GAME_PEXESO2 = 0x20;
	public final static int GAME_PRONUNCIATION_SAY = 0x40;
	public final static int GAME_SENTENCE_MODE = 0x100;

	private static final int TYPICAL_CARD_COUNT = 20;
	
	private ArrayList<Card> mCards = new ArrayList<Card>(TYPICAL_CARD_COUNT);
	ArrayList<Card> mShuffleCards = new ArrayList<Card>(TYPICAL_CARD_COUNT); 
	
	private HashMap<String, Integer> mCardIdxsByNames = new HashMap<String, Integer>(TYPICAL_CARD_COUNT); 
	
	/**
	 * The lookup key is name_en, or name_cs when name_en is null or empty. A duplicate key points
	 * to the card added last. A non-empty name_en_past is a key too (past-tense tests store their
	 * questions under it), unless that key is taken already; a later card's own key replaces it.
	 */
	public void addCard(Card card) {
		mCards.add(card);
		mShuffleCards.add(card);
		String uname = card.name_en;
		if ( uname == null || uname.equals("") ) {
			uname = card.name_cs;
		}
		mCardIdxsByNames.put(uname, mCards.size()-1);
		if ( card.name_en_past != null && !card.name_en_past.equals("") && !mCardIdxsByNames.containsKey(card.name_en_past) ) {
			mCardIdxsByNames.put(card.name_en_past, mCards.size()-1);
		}
	}
	
	public Card getCard(int idx) {
		return mCards.get(idx);
	}

	public int getCardCount() {
		return mCards.size();
	}
	
	/**
	 * Returns crdCnt indices containing ignoreCardIdx once, with the rest drawn from the other
	 * cards. Example: 5 cards, ignore 2, crdCnt 6 gives five picks from the four others (one
	 * repeats) plus 2, shuffled.
	 */
	public List<Integer> getRandomCards(int crdCnt, int ignoreCardIdx) {
		// create sequence of card idxs except ignoreCardIdx card
		int totalCardCount = getCardCount();
		int otherCardCount = totalCardCount - 1;
		List<Integer> idxs = new ArrayList<Integer>(otherCardCount);
		for (int a=0; a<totalCardCount; a++) {
			if ( a != ignoreCardIdx ) {
				idxs.add(a);
			}
		}
		// randomize
		Collections.shuffle(idxs);
		// create resulting list
		List<Integer> rndIdxs = new ArrayList<Integer>(crdCnt);
		// idxs wrap around when more cards are requested than available
		for (int a=0; a<crdCnt - 1; a++) {
			rndIdxs.add(idxs.get(a % otherCardCount));
		}
		// set ignoreCardIdx and randomize
		rndIdxs.add(ignoreCardIdx);
		Collections.shuffle(rndIdxs);

		return rndIdxs;
	}
	
	public int getCardIdxByName(String uniqueName) {
		Integer idx = mCardIdxsByNames.get(uniqueName);
		if ( idx == null ) {
			// An unknown name throws rather than returning a sentinel index.
			throw new RuntimeException();
		}
		return idx;
	}

	/**
	 * True if any bit of gameMask is enabled. For example, GAME_PEXESO | GAME_PEXESO2 passes when
	 * either game is on.
	 */
	public boolean isGameEnabled(int gameMask) {
		return (gameMask & games_enabled) > 0;
	}
	
	public String getTheoryHtml(int textSize) {
		// theory is inserted as markup, so it may carry HTML tags. The transparent body lets the
		// hosting view's background show through.
		return "<html><head><style type=\"text/css\">\n" +
				"body {background-color:transparent; font-size:"+textSize+"pt} p {color:black;}\n"+
				"</style>\n" +
				"</head><body style=\"background-color:transparent;\">" + theory + "</body></html>";
	}
	
	public Card getShuffleCard(int n) {
		return mShuffleCards.get(n);
	}

	public int getShuffleCardCount() {
		return mShuffleCards.size();
	}
	
	/**
	 * Reorders only mShuffleCards; getCard indices are unaffected.
	 */
	public void shuffleCards() {
		Collections.shuffle(mShuffleCards);
	}
	
}
