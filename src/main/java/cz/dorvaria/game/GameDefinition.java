package cz.dorvaria.game;

import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads game metadata from XML file to memory
 *
 */
public class GameDefinition {
    /**
     * Only sets the starting capacity of the lesson lists and the id map; more lessons still fit.
     */
    private static final int TYPICAL_LESSON_COUNT = 20; // initial list capacity

    public static final int PRONUNCIATION_MODE_1 = 1;
    public static final int PRONUNCIATION_MODE_2 = 2;
    public static final int PRONUNCIATION_MODE_3 = 3;

    // Singleton
    private static GameDefinition mInstance = new GameDefinition();

    /**
     * Stays 0 unless the app node has a numeric pronunciation attribute. GameSelectionActivity
     * hides both pronunciation buttons while it is 0.
     */
    int pronunciationMode = 0;
    boolean pronunciationShowText = true;

    // Fields loaded from the XML definition's "app" node
    private int id;
    /**
     * mLessons and mLessonsById hold only <lsn> elements that are direct children of <app>.
     * Lessons nested in <lsntop> live only in their LessonTop.
     */
    private final ArrayList<Lesson> mLessons = new ArrayList<Lesson>(TYPICAL_LESSON_COUNT);
    private final ArrayList<LessonTop> mLessonsTop = new ArrayList<LessonTop>(TYPICAL_LESSON_COUNT);
    private final SparseArray<Lesson> mLessonsById = new SparseArray<Lesson>(TYPICAL_LESSON_COUNT);
    String description;
    String name;
    private GameMode mode;

    boolean statisticsEnabled = true;
    /**
     * Becomes true when the document has any <lsntop>. Callers then reach lessons through
     * getLessonTop instead of getLesson.
     */
    boolean twoLevelMenuEnabled = false;
    /**
     * Set only after a full parse succeeds. Once true, later loadFromXml calls return without
     * reading their stream.
     */
    boolean isLoaded = false;

    private GameDefinition() {}

    /**
     * Synchronizes the load of XML
     */
    private static Object _locker = new Object();

    /**
     * @return Singleton instance
     */
    public static GameDefinition getInstance() {
        return mInstance;
    }

    /**
     *
     * Parses the XML definition from the given stream, unless it was loaded already
     *
     * @param app_file
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public void loadFromXml(InputStream app_file, MainMenuActivity.LoadGameDefinitionTask progressListener) throws ParserConfigurationException, SAXException, IOException {
        // Concurrent callers wait here, and the second one sees isLoaded and skips parsing.
        synchronized (_locker) {
            if(!isLoaded) {

                int count = 0;

                // The lists are emptied so a retry after a failed load does not add lessons twice.
                mLessons.clear();
                mLessonsTop.clear();

                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document xml = dBuilder.parse(app_file);
                // This is the progress denominator: the <lsn> and <lsntop> elements directly in
                // <app>, each of which moves the progress once. getElementsByTagName also counts
                // nested elements, so the <lsn> inside each <lsntop> are taken off.
                int total = xml.getElementsByTagName("lsn").getLength();
                NodeList tops = xml.getElementsByTagName("lsntop");
                int total2 = tops.getLength();
                if (total2>0) {
                    twoLevelMenuEnabled=true;
                    for (int t = 0; t < total2; t++) total -= ((Element) tops.item(t)).getElementsByTagName("lsn").getLength();
                    total += total2;
                }
                // The first <app> element must exist, and its id must be an integer. Otherwise the
                // exception leaves the method with isLoaded still false.
                Element appNode = (Element) xml.getElementsByTagName("app").item(0);
                id = Integer.parseInt(appNode.getAttribute("id"));

                // This default applies when games_enabled is missing or not a decimal integer. A
                // missing attribute reads as an empty string, which valueOf rejects.
                int gamesEnabled = Lesson.DEFAULT_GAMES; // 1111 1110 1001 0111
                try { gamesEnabled = Integer.valueOf(appNode.getAttribute("games_enabled")); } catch (Exception e) { }

                // Only the exact value "1" turns irregular verbs on. Each lesson may override it.
                boolean irregularVerbs = "1".equals(appNode.getAttribute("irregular_verbs"));

                try { pronunciationMode = Integer.valueOf(appNode.getAttribute("pronunciation")); } catch (Exception e) { }
                // Only "0" turns these off; a missing attribute leaves them on.
                pronunciationShowText = !"0".equals(appNode.getAttribute("pronunciationtext"));

                statisticsEnabled = !"0".equals(appNode.getAttribute("statistics_enabled"));

                // Starts as TRANSLATE. Any parsed lesson whose cards lack some <dsc2> switches the
                // whole game to IDENTIFY, and nothing switches it back.
                this.mode = GameMode.TRANSLATE; // game mode set by default
                // Once an <lsntop> has been seen, later top-level <lsn> elements are flagged
                // menuLev2 as well.
                boolean menuLev2=false;

                NodeList childNodes = appNode.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) { // iterate inner entries <nmX>, <lsn>, ...

                    Node child = childNodes.item(i);

                    if (child instanceof Element) { // skip text nodes
                        Element childEl = (Element) child;

                        if ("nm".equals(childEl.getTagName())){
                            name = childEl.getTextContent();
                        }else if ("dsc".equals(childEl.getTagName())){
                            description = childEl.getTextContent();
                        } else if ("lsn".equals(childEl.getTagName())) { // parse <lsn></lsn> nodes

                            Lesson lesson = xmlParseLesson(child, childEl, gamesEnabled, irregularVerbs, menuLev2);

                            addLesson(lesson);

                            count++;
                            // Integer percentage: for example, 3 of 20 gives 15. progressListener
                            // must be non-null as soon as the document holds a lesson or top
                            // lesson.
                            progressListener.moveProgress(count * 100 / total);
                        }
                        else if ("lsntop".equals(childEl.getTagName())) {

                            LessonTop lesson = new LessonTop();
                            lesson.id = Integer.parseInt(childEl.getAttribute("id"));

                            // Locked unless free_lesson is a positive integer. Missing or
                            // non-numeric values lock it.
                            try { lesson.locked = ! (Integer.valueOf(childEl.getAttribute("free_lesson")) > 0); }
                            catch (Exception e) { lesson.locked = true; }

                            // Path values drop one leading slash, so "/a.png" becomes "a.png".
                            NodeList chTops = childEl.getChildNodes();
                            for (int j = 0; j < chTops.getLength(); j++) { // iterate inner entries <nmX>, <lsn>, ...

                                Node child2 = chTops.item(j);
                                if (child2 instanceof Element) { // skip text nodes
                                    Element child2El = (Element) child2;

                                    if ("nm".equals(child2El.getTagName())) lesson.name = child2El.getTextContent();
                                    else if ("dsc".equals(child2El.getTagName())) lesson.description = child2El.getTextContent();
                                    else if ("pic".equals(child2El.getTagName())) lesson.picture = child2El.getTextContent().replaceAll("^/", "");
                                    else if ("snd".equals(child2El.getTagName())) lesson.sound = child2El.getTextContent().replaceAll("^/", "");
                                    else if ("lsn".equals(child2El.getTagName())) lesson.addLesson(xmlParseLesson(child2, child2El, gamesEnabled, irregularVerbs, true));
                                }
                            }
                            // Nested lessons were already parsed with menuLev2 true. They are
                            // added to this LessonTop only, never to mLessons or mLessonsById.
                            lesson.menuLev2=true;
                            addLessonTop(lesson);

                            count++;
                            progressListener.moveProgress(count * 100 / total);
                            menuLev2=true;
                        }
                    }
                }
                isLoaded=true;
            }
        }
    }

    /**
     * Builds one Lesson from an <lsn> element. Attributes on the element override the app-level
     * defaults passed in. A non-integer id throws out of the whole load. Side effect: may set the
     * game mode to IDENTIFY.
     */
    private Lesson xmlParseLesson(Node child, Element childEl, int games_enabled, boolean irregular_verbs, boolean menuLev2) {
        Lesson lesson = new Lesson();
        lesson.id = Integer.parseInt(childEl.getAttribute("id"));

        // parse lesson - iterate properties
        try { lesson.locked = ! (Integer.valueOf(childEl.getAttribute("free_lesson")) > 0); }
        catch (Exception e) { lesson.locked = true; }

        lesson.games_enabled = games_enabled;
        // Keeps the app-level value when the attribute is missing or not an integer.
        try { lesson.games_enabled = Integer.valueOf(childEl.getAttribute("games_enabled")); } catch (Exception e) { }
        lesson.irregular_verbs = irregular_verbs;
        lesson.menuLev2=menuLev2;
        // A missing or empty attribute inherits the app value. Any other value enables irregular
        // verbs only when it is "1".
        if (!"".equals(childEl.getAttribute("irregular_verbs"))) lesson.irregular_verbs = "1".equals(childEl.getAttribute("irregular_verbs"));

        // Counts <dsc2> elements, not cards, so an empty <dsc2> still counts.
        int inEnglishCount = 0; // number of <dsc2/> nodes, decides whether inner names can be used for identify mode
        // A lesson with no <eve> cards leaves both counts at 0 and never changes the mode.
        int cards = 0; // number of cards loaded totally

        NodeList peek = childEl.getChildNodes();
        for (int j = 0; j < peek.getLength(); j++) { // iterate inner entries <nmX>, <eve>, ...

            Node pchild = peek.item(j);
            if (pchild instanceof Element) { // skip text nodes
                Element pchildEl = (Element) pchild;

                if ("nm".equals(pchildEl.getTagName())) lesson.name = pchildEl.getTextContent();
                else if ("dsc".equals(pchildEl.getTagName())) lesson.description = pchildEl.getTextContent();
                else if ("thry".equals(pchildEl.getTagName())) lesson.theory = pchildEl.getTextContent();
                else if ("pic".equals(pchildEl.getTagName())) lesson.picture = pchildEl.getTextContent().replaceAll("^/", "");
                else if ("snd".equals(pchildEl.getTagName())) lesson.sound = pchildEl.getTextContent().replaceAll("^/", "");
                else if ("eve".equals(pchildEl.getTagName())) { // find <eve></eve> nodes, iterate inner entries <pic1/>, <pic2/>, ...

                    Card card = new Card();
                    // The card id must be an integer, otherwise NumberFormatException aborts the
                    // whole load.
                    card.id = Integer.parseInt(pchildEl.getAttribute("id"));

                    NodeList members = pchildEl.getChildNodes();
                    for (int k = 0; k < members.getLength(); k++) { // iterate inner entries <pic1/>, <pic2/>, ...

                        Node child2 = members.item(k);
                        if (child2 instanceof Element) { // skip text nodes
                            Element child2El = (Element) child2;

                            if ("pic1".equals(child2El.getTagName())) card.picture = child2El.getTextContent().replaceAll("^/", "");
                            else if ("pic2".equals(child2El.getTagName())) card.picture2 = child2El.getTextContent().replaceAll("^/", "");
                            else if ("nm".equals(child2El.getTagName())) card.name_cs = child2El.getTextContent();
                            else if ("red".equals(child2El.getTagName())) card.red_cs = child2El.getTextContent();
                            else if ("dsc2".equals(child2El.getTagName())) {
                                card.name_en = child2El.getTextContent();
                                inEnglishCount++;
                            }
                            else if ("snd2".equals(child2El.getTagName())) card.sound_en = child2El.getTextContent().replaceAll("^/", "");
                            else if ("snd1".equals(child2El.getTagName())) card.sound_cs = child2El.getTextContent().replaceAll("^/", "");

                            else if ("snd0".equals(child2El.getTagName())) card.sound_cs_past = child2El.getTextContent().replaceAll("^/", "");
                            else if ("snd3".equals(child2El.getTagName())) card.sound_en_past = child2El.getTextContent().replaceAll("^/", "");
                            else if ("snd4".equals(child2El.getTagName())) card.sound_en_participle = child2El.getTextContent().replaceAll("^/", "");

                            else if ("dsc0".equals(child2El.getTagName())) card.name_cs_past = child2El.getTextContent();
                            else if ("dsc3".equals(child2El.getTagName())) card.name_en_past = child2El.getTextContent();
                            else if ("dsc4".equals(child2El.getTagName())) card.name_en_participle = child2El.getTextContent();

                            else if ("example2".equals(child2El.getTagName())) card.example_en = child2El.getTextContent();
                            else if ("example3".equals(child2El.getTagName())) card.example_en_past = child2El.getTextContent();
                            else if ("example4".equals(child2El.getTagName())) card.example_en_participle = child2El.getTextContent();

                            else if ("ex_sound2".equals(child2El.getTagName())) card.ex_sound_en = child2El.getTextContent();
                            else if ("ex_sound3".equals(child2El.getTagName())) card.ex_sound_en_past = child2El.getTextContent();
                            else if ("ex_sound4".equals(child2El.getTagName())) card.ex_sound_en_participle = child2El.getTextContent();
                        }
                    }

                    lesson.addCard(card);
                    cards++;
                }
            }
        }
        // start identifyMode if <dsc2> node doesn't exist for all cards
        if (inEnglishCount < cards) mode = GameMode.IDENTIFY;
        return lesson;
    }

    /**
     * @param lessonTop - Lesson to add into list of available lessons
     */
    private void addLessonTop(LessonTop lessonTop) {
        mLessonsTop.add(lessonTop);
    }

    /**
     * @return count of total top-level lessons
     */
    int getLessonTopCount() {
        return mLessonsTop.size();
    }

    /**
     * @return requested Lesson, or the first one if the index is out of range
     */
    LessonTop getLessonTop(int idx) {
        // An index past the end falls back to the first top lesson. A negative index, or an empty
        // list, still throws.
        if (mLessonsTop.size()<=idx) idx=0;
        return mLessonsTop.get(idx);
    }

    /**
     * Gives public access to array of added top-level lessons
     */
    public ArrayList<LessonTop> getLessonsTop() {
        // Callers get the live list, so changes they make alter the loaded definition.
        return mLessonsTop;
    }


    /**
     * @param lesson - Lesson to add into list of available lessons
     */
    private void addLesson(Lesson lesson) {
        mLessons.add(lesson);
        mLessonsById.put(lesson.id, lesson);
    }

    /**
     * @return count of total lessons
     */
    int getLessonCount() {
        return mLessons.size();
    }

    /**
     * @return requested Lesson
     */
    Lesson getLesson(int idx) {
        // No fallback here, unlike getLessonTop: an index outside 0..getLessonCount()-1 throws.
        return mLessons.get(idx);
    }

    /**
     * Gives public access to array of added lessons
     */
    public ArrayList<Lesson> getLessons() {
        return mLessons;
    }

    /**
     *
     * @param idx         lesson's index in array
     * @return idx of found unlocked lesson or -1 otherwise
     */
    public int getNextUnlockedLessonIdx(int gidx, int idx, boolean requirePexeso) {
        // Searches strictly after idx, so pass -1 to start from the first lesson. gidx is used
        // only in two-level mode. A lesson qualifies when it is unlocked and isGameEnabled(GAME_PEXESO).
        // With requirePexeso it also needs at least 10 cards, the same threshold
        // GameSelectionActivity uses for the pexeso buttons.
        if (twoLevelMenuEnabled) {
            LessonTop ltop = getLessonTop(gidx);
            while (++idx < ltop.getLessonCount()) {
                Lesson lesson = ltop.getLesson(idx);
                if (!lesson.locked) {
                    if (!requirePexeso || lesson.getCardCount() >= 10) {
                        if (lesson.isGameEnabled(Lesson.GAME_PEXESO)) {
                            return idx;
                        }
                    }
                }
            }
        } else {
            while (++idx < getLessonCount()) {
                Lesson lesson = getLesson(idx);
                if (!lesson.locked) {
                    if (!requirePexeso || lesson.getCardCount() >= 10) {
                        if (lesson.isGameEnabled(Lesson.GAME_PEXESO)) {
                            return idx;
                        }
                    }
                }
            }
        }
        return -1;
    }
    /**
     * @return whether reversed mode should be used
     */
    public boolean isIdentifyMode() {
        return mode == GameMode.IDENTIFY;// for "identify" mode, where names are on pictures
    }
    /**
     * @return - id from the XML definition
     */
    public int getGameId() {
        return id;
    }

    /**
     * @return array of currently loaded lesson ids
     */
    public int[] getAvailableLessonIds() {
        // Lists only direct <lsn> lessons; lessons inside <lsntop> are not included.
        int ids[] = new int[mLessons.size()];
        int i = 0;
        for (Lesson elem : mLessons)
            ids[i++] = elem.id;
        return ids;
    }

    /**
     * @param lessonId
     * @return returns lesson of specified id, or null if does not exists
     */
    Lesson getLessonById(int lessonId) {
        // Finds only lessons held in mLessons, so nested lessons return null.
        return mLessonsById.get(lessonId);
    }

    /**
     * Possible game modes
     */
    enum GameMode
    {
        IDENTIFY, // first shows picture than hidden inner name
        TRANSLATE,// standard mode of names translation
    }
}
