/*
 * Holds the editors' option tables and their selection state on the Application object, where
 * every activity can reach one copy. The option data is made of parallel icon and value lists, and
 * many fields are aliases of the same arrays. Index maps built from the value lists turn a stored
 * value back into its cell position. Default rows give each mode and person a starting value per
 * category, and the current and selected arrays hold the live choices. onCreate makes and loads
 * the RecordStore.
 */
package com.cynoria.myoface;

import android.app.Application;

import java.util.HashMap;

/**
 * The editors' option data and selection state, and the app's one RecordStore. Categories are
 * indexed in EditorActivity2's order, which both editors and the history follow. Icons are
 * drawable ids, values are the ids the pages understand (0 is "none", and -1 in the bubble
 * category is the free-text bubble), colours are R.color ids whose text is "#ffRRGGBB" beside
 * their "#RRGGBB" keys, the last cell of each colour list being the "select" cell that opens the
 * colour picker. Where two names mean the same data, both point at one array.
 */
public class BasicDataApplication extends Application {
	/**
	 * Category positions 0 to 16 index tabIcons, tabSelectedIcons, the default rows and the
	 * current and selected rows; jsFunctionNameIds has entries only up to backgroundIndex, 15.
	 */
	public final int hairIndex = 0;
	public final int hairColorIndex = 1;
	public final int faceIndex = 2;
	public final int faceColorIndex = 3;
	/**
	 * Equal to faceColorIndex, so the face-colour tab and the blush colour lists are the same
	 * category, 3.
	 */
	public final int blushColorIndex = 3;
	public final int eyebrowIndex = 4;
	public final int eyeIndex = 5;
	public final int mouthIndex = 6;
	public final int noseIndex = 7;
	public final int featureIndex = 8;
	public final int glassIndex = 9;
	public final int clothIndex = 10;
	public final int hatIndex = 11;
	public final int hobbyIndex = 12;
	public final int expressIndex = 13;
	public final int bubbleIndex = 14;
	public final int backgroundIndex = 15;
	public final int suitIndex = 16;
	/**
	 * Equal to suitIndex, so rows sized lastIndex + 1 hold 17 cells, one per category including
	 * the suit.
	 */
	public final int lastIndex = 16;

	/**
	 * Icon and value lists pair up by position, so each pair must keep the same length and order:
	 * the second boy hair cell shows opt_hair_boy_2 and carries 102.
	 */
	public Integer[] boyHairImageIds = {R.drawable.opt_hair_boy_1, R.drawable.opt_hair_boy_2, R.drawable.opt_hair_boy_3};
	public Integer[] boyHairIds = {101, 102, 103};
	public Integer[] girlHairImageIds = {R.drawable.opt_hair_girl_1, R.drawable.opt_hair_girl_2, R.drawable.opt_hair_girl_3};
	public Integer[] girlHairIds = {111, 112, 113};
	/**
	 * The fourth entry is a drawable rather than a colour; it sits at the same position as
	 * "select" in hairColorValues.
	 */
	public Integer[] hairColorResIds = {R.color.hair_black, R.color.hair_brown, R.color.hair_gold, R.drawable.color_select};
	public String[] hairColorValues = {"#202020", "#8b4513", "#daa520", "select"};
	public Integer[] faceImageIds = {R.drawable.opt_face_1, R.drawable.opt_face_2, R.drawable.opt_face_3};
	public Integer[] faceIds = {201, 202, 203};
	public Integer[] blushColorResIds = {R.color.face_light, R.color.face_pink, R.color.face_tan, R.drawable.color_select};
	public String[] blushColorValues = {"#ffe0c8", "#f5b7b1", "#d2a679", "select"};
	public Integer[] eyebrowImageIds = {R.drawable.opt_eyebrow_1, R.drawable.opt_eyebrow_2, R.drawable.opt_eyebrow_3};
	public Integer[] eyebrowIds = {401, 402, 403};
	public Integer[] eyeImageIds = {R.drawable.opt_eye_1, R.drawable.opt_eye_2, R.drawable.opt_eye_3};
	public Integer[] eyeIds = {501, 502, 503};
	public Integer[] mouthImageIds = {R.drawable.opt_mouth_1, R.drawable.opt_mouth_2, R.drawable.opt_mouth_3};
	public Integer[] mouthIds = {601, 602, 603};
	public Integer[] noseImageIds = {R.drawable.opt_nose_1, R.drawable.opt_nose_2, R.drawable.opt_nose_3};
	public Integer[] noseIds = {701, 702, 703};
	/**
	 * Categories that can be left empty start with opt_none at position 0, paired with value 0.
	 */
	public Integer[] featureImageIds = {R.drawable.opt_none, R.drawable.opt_feature_1, R.drawable.opt_feature_2};
	public Integer[] featureIds = {0, 801, 802};
	public Integer[] glassImageIds = {R.drawable.opt_none, R.drawable.opt_glass_1, R.drawable.opt_glass_2};
	public Integer[] glassIds = {0, 901, 902};
	/**
	 * The third cell of both cloth lists is the shared value 1010, the cloth that suitParts puts
	 * on, so both cloth index maps give it position 2.
	 */
	public Integer[] boyClothImageIds = {R.drawable.opt_cloth_boy_1, R.drawable.opt_cloth_boy_2, R.drawable.opt_cloth_suit};
	public Integer[] boyClothIds = {1001, 1002, 1010};
	public Integer[] girlClothImageIds = {R.drawable.opt_cloth_girl_1, R.drawable.opt_cloth_girl_2, R.drawable.opt_cloth_suit};
	public Integer[] girlClothIds = {1011, 1012, 1010};
	public Integer[] hatImageIds = {R.drawable.opt_none, R.drawable.opt_hat_1, R.drawable.opt_hat_2};
	public Integer[] hatIds = {0, 1101, 1102};
	public Integer[] hobbyImageIds = {R.drawable.opt_none, R.drawable.opt_hobby_1, R.drawable.opt_hobby_2};
	public Integer[] hobbyIds = {0, 1201, 1202};
	public Integer[] expressImageIds = {R.drawable.opt_none, R.drawable.opt_express_1, R.drawable.opt_express_2};
	public Integer[] expressIds = {0, 1301, 1302};
	/**
	 * Position 1 is the free-text bubble, paired with value -1 in bubbleIds.
	 */
	public Integer[] bubbleImageIds = {R.drawable.opt_none, R.drawable.opt_bubble_text, R.drawable.opt_bubble_1, R.drawable.opt_bubble_2};
	public Integer[] bubbleIds = {0, -1, 1401, 1402};
	public Integer[] backgroundImageIds = {R.drawable.opt_background_1, R.drawable.opt_background_2, R.drawable.opt_background_3};
	public Integer[] backgroundIds = {1501, 1502, 1503};
	public Integer[] suitImageIds = {R.drawable.opt_none, R.drawable.opt_suit_1, R.drawable.opt_suit_2};
	public Integer[] suitValueIds = {0, 1601, 1602};
	/** Per suit position: the cloth, background, hobby and hat it puts on. */
	public int[][] suitParts = {{0, 0, 0, 0}, {1010, 1503, 1201, 1101}, {1010, 1502, 1202, 1102}};

	/**
	 * Each alias holds the same array object as the field it names, so a write through either name
	 * shows through both.
	 */
	public Integer[] maleHairIcons = boyHairImageIds, femaleHairIcons = girlHairImageIds, faceIcons = faceImageIds,
			eyebrowIcons = eyebrowImageIds, eyeIcons = eyeImageIds, mouthIcons = mouthImageIds, noseIcons = noseImageIds,
			featureIcons = featureImageIds, glassIcons = glassImageIds, maleClothIcons = boyClothImageIds,
			femaleClothIcons = girlClothImageIds, hatIcons = hatImageIds, hobbyIcons = hobbyImageIds,
			expressIcons = expressImageIds, bubbleIcons = bubbleImageIds, backgroundIcons = backgroundImageIds,
			suitIcons = suitImageIds;
	/**
	 * faceColorResIds is the blush colour list itself, consistent with faceColorIndex and
	 * blushColorIndex both being 3.
	 */
	public Integer[] maleHairIds = boyHairIds, femaleHairIds = girlHairIds, maleClothIds = boyClothIds,
			femaleClothIds = girlClothIds, suitIds = suitValueIds, faceColorResIds = blushColorResIds;
	public String[] hairColors = hairColorValues, faceColors = blushColorValues;

	/** The history's sixteen parts, in category order; primary is the boy's list, secondary the girl's. */
	public Integer[] firstPartPrimaryIds = boyHairIds, firstPartSecondaryIds = girlHairIds, secondPartIds = hairColorResIds,
			thirdPartPrimaryIds = faceIds, thirdPartSecondaryIds = faceIds, fourthPartIds = blushColorResIds,
			fifthPartPrimaryIds = eyebrowIds, fifthPartSecondaryIds = eyebrowIds,
			sixthPartPrimaryIds = eyeIds, sixthPartSecondaryIds = eyeIds,
			seventhPartPrimaryIds = mouthIds, seventhPartSecondaryIds = mouthIds,
			eighthPartPrimaryIds = noseIds, eighthPartSecondaryIds = noseIds,
			ninthPartPrimaryIds = featureIds, ninthPartSecondaryIds = featureIds,
			tenthPartPrimaryIds = glassIds, tenthPartSecondaryIds = glassIds,
			eleventhPartPrimaryIds = boyClothIds, eleventhPartSecondaryIds = girlClothIds,
			twelfthPartPrimaryIds = hatIds, twelfthPartSecondaryIds = hatIds,
			thirteenthPartPrimaryIds = hobbyIds, thirteenthPartSecondaryIds = hobbyIds,
			fourteenthPartPrimaryIds = expressIds, fourteenthPartSecondaryIds = expressIds,
			fifteenthPartPrimaryIds = bubbleIds, fifteenthPartSecondaryIds = bubbleIds,
			sixteenthPartPrimaryIds = backgroundIds, sixteenthPartSecondaryIds = backgroundIds;

	/**
	 * Seventeen entries, one per category index from hair to suit; tabSelectedIcons follows the
	 * same order.
	 */
	public int[] tabIcons = {R.drawable.tab_hair, R.drawable.tab_haircolor, R.drawable.tab_face, R.drawable.tab_facecolor,
			R.drawable.tab_eyebrow, R.drawable.tab_eye, R.drawable.tab_mouth, R.drawable.tab_nose, R.drawable.tab_feature,
			R.drawable.tab_glass, R.drawable.tab_cloth, R.drawable.tab_hat, R.drawable.tab_hobby, R.drawable.tab_express,
			R.drawable.tab_bubble, R.drawable.tab_background, R.drawable.tab_suit};
	public int[] tabSelectedIcons = {R.drawable.tab_hair_on, R.drawable.tab_haircolor_on, R.drawable.tab_face_on,
			R.drawable.tab_facecolor_on, R.drawable.tab_eyebrow_on, R.drawable.tab_eye_on, R.drawable.tab_mouth_on,
			R.drawable.tab_nose_on, R.drawable.tab_feature_on, R.drawable.tab_glass_on, R.drawable.tab_cloth_on,
			R.drawable.tab_hat_on, R.drawable.tab_hobby_on, R.drawable.tab_express_on, R.drawable.tab_bubble_on,
			R.drawable.tab_background_on, R.drawable.tab_suit_on};
	/**
	 * tabIconsSelected and tabIconsActive are both the selected array, so the two states use the
	 * same icons.
	 */
	public int[] tabIconsNormal = tabIcons, tabIconsSelected = tabSelectedIcons, tabIconsActive = tabSelectedIcons;

	/** Names of the page functions, one per category up to the background (the suit sends its parts). */
	public int[] jsFunctionNameIds = {R.string.js_hair, R.string.js_hair_color, R.string.js_face, R.string.js_face_color,
			R.string.js_eyebrow, R.string.js_eye, R.string.js_mouth, R.string.js_nose, R.string.js_feature,
			R.string.js_glass, R.string.js_cloth, R.string.js_hat, R.string.js_hobby, R.string.js_express,
			R.string.js_bubble, R.string.js_background};

	/**
	 * One value per category; the two rows differ only in hair (101 against 111) and cloth (1001
	 * against 1011), and colour categories hold 0 because their colours live in the colour rows.
	 */
	private static final int[] BOY_DEFAULTS = {101, 0, 201, 0, 401, 501, 601, 701, 0, 0, 1001, 0, 0, 0, 0, 1501, 0};
	private static final int[] GIRL_DEFAULTS = {111, 0, 201, 0, 401, 501, 601, 701, 0, 0, 1011, 0, 0, 0, 0, 1501, 0};
	/**
	 * Static fields are set before any instance field, so these rows exist when defaultColors
	 * reads them.
	 */
	private static final String[] BOY_COLORS = colors("#202020");
	private static final String[] GIRL_COLORS = colors("#8b4513");

	/** [genderMode][person][category]: mode 0 is boy and girl, mode 1 two girls, mode 2 two boys. */
	public int[][][] defaultValueIds = {{BOY_DEFAULTS, GIRL_DEFAULTS}, {GIRL_DEFAULTS, GIRL_DEFAULTS}, {BOY_DEFAULTS, BOY_DEFAULTS}};
	/**
	 * The modes share row objects: defaultValueIds[1][0] and defaultValueIds[1][1] are the same
	 * GIRL_DEFAULTS array, so changing one default row changes it in every mode and person that
	 * holds it.
	 */
	public String[][][] defaultColors = {{BOY_COLORS, GIRL_COLORS}, {GIRL_COLORS, GIRL_COLORS}, {BOY_COLORS, BOY_COLORS}};
	/**
	 * Starts with every value 0; currentColors starts with every cell null.
	 */
	public int[][][] currentValueIds = new int[3][2][lastIndex + 1];
	public String[][][] currentColors = new String[3][2][lastIndex + 1];
	/** The single editor's [sex][category], sex 0 male and 1 female. */
	public int[][] defaultIds = defaultValueIds[0];
	/**
	 * Starts with every value 0 and every colour null until the editor fills them.
	 */
	public int[][] selectedIds = new int[2][lastIndex + 1];
	public String[][] selectedColors = new String[2][lastIndex + 1];
	/** [person][4]: cloth, background, hobby and hat as they were before a suit was put on. */
	public int[][] savedSuitParts = new int[2][4];

	/**
	 * Instance fields are set in textual order, so these maps must come after the lists they read,
	 * or indexMap would get null and throw. hairColorIndexMap maps "#8b4513" to 1 and "select" to
	 * 3.
	 */
	private HashMap<String, Integer> hairColorIndexMap = indexMap(hairColorValues);
	private HashMap<String, Integer> blushColorIndexMap = indexMap(blushColorValues);
	private HashMap<Integer, Integer> boyClothIndexMap = indexMap(boyClothIds);
	private HashMap<Integer, Integer> girlClothIndexMap = indexMap(girlClothIds);
	private HashMap<Integer, Integer> backgroundIndexMap = indexMap(backgroundIds);
	private HashMap<Integer, Integer> hobbyIndexMap = indexMap(hobbyIds);
	private HashMap<Integer, Integer> hatIndexMap = indexMap(hatIds);
	private HashMap<Integer, Integer> expressIndexMap = indexMap(expressIds);

	/**
	 * Null until onCreate runs.
	 */
	private RecordStore recordStore;

	/**
	 * Builds a 17-cell row with only the hair colour (1) and face colour (3) set and every other
	 * cell null: colors("#202020") gives c[1] "#202020" and c[3] "#ffe0c8".
	 */
	private static String[] colors(String hair) {
		String[] c = new String[17];
		c[1] = hair;
		c[3] = "#ffe0c8";
		return c;
	}

	/** Maps each value to its position in the option list. */
	private static <T> HashMap<T, Integer> indexMap(T[] values) {
		// When a value appears twice, the later put wins, so the map holds its last position.
		HashMap<T, Integer> map = new HashMap<T, Integer>();
		for (int i = 0; i < values.length; i++) {
			map.put(values[i], i);
		}
		return map;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Android calls Application.onCreate before it creates any activity, so activities find
		// the store already made and loaded.
		recordStore = new RecordStore(this);
		recordStore.load();
	}

	public RecordStore getRecordStore() {
		return recordStore;
	}

	public HashMap<String, Integer> getHairColorIndexMap() {
		return hairColorIndexMap;
	}

	/**
	 * Returns the same map as getHairColorIndexMap.
	 */
	public HashMap<String, Integer> getHairColorMap() {
		return hairColorIndexMap;
	}

	public HashMap<String, Integer> getBlushColorIndexMap() {
		return blushColorIndexMap;
	}

	/**
	 * Returns the same map as getBlushColorIndexMap.
	 */
	public HashMap<String, Integer> getFaceColorMap() {
		return blushColorIndexMap;
	}

	public HashMap<Integer, Integer> getBoyClothIndexMap() {
		return boyClothIndexMap;
	}

	/**
	 * Maps a girl cloth value to its cell, for example 1012 to 1; HashMap.get gives null for a
	 * value that is not in the list.
	 */
	public HashMap<Integer, Integer> getGirlClothIndexMap() {
		return girlClothIndexMap;
	}

	public HashMap<Integer, Integer> getBackgroundIndexMap() {
		return backgroundIndexMap;
	}

	public HashMap<Integer, Integer> getHobbyIndexMap() {
		return hobbyIndexMap;
	}

	public HashMap<Integer, Integer> getHatIndexMap() {
		return hatIndexMap;
	}

	public HashMap<Integer, Integer> getExpressIndexMap() {
		return expressIndexMap;
	}
}
