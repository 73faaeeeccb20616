/*
 * Names numeric codes, each an int paired with a String, in three separate blocks. Each int is a
 * base constant plus an offset: 400 for codes 401 to 464, 900 for 901 to 929, and 1600 for 1600 to
 * 1616. Each string is typed as a literal rather than computed, and it matches the decimal form of
 * its int, so "401" goes with 400 + 1. Code that compares a numeric code and code that compares
 * its text will therefore agree only while each literal is edited together with its offset. The
 * blocks cannot collide, because the largest offset, 64, keeps the 4xx block well below 900.
 */
package com.jalviria.fuhoviewer.util;

/**
 * Holds only static final fields set from constant expressions, so the compiler inlines them into
 * the classes that read them; changing a value here means recompiling those callers too, or they
 * keep the old number.
 */
public class WindowPage {

    /**
     * The private constructor with an empty body is the only constructor, so the class cannot be
     * instantiated and is used only through its static fields.
     */
    private WindowPage() {
    }

    // P2P windows Type

    // 个人 2.0手机 -- 个人2.0 iPhone
    public static final int WINDOWS_TYPE_INDEX_OFFSET_4 = 400;
    /**
     * 400 + 1 = 401; the int names in this block use the full three-digit value, so IIMAGE401
     * holds 401.
     */
    public static final int IIMAGE401 = WINDOWS_TYPE_INDEX_OFFSET_4 + 1;
    /**
     * The literal is not derived from IIMAGE401, so if the base of 400 changes, this text must be
     * changed by hand to keep the pair equal.
     */
    public static final String SIMAGE401 = "401";

    // 个人 2.0 ipad -- 个人2.0 平板
    public static final int IIMAGE402 = WINDOWS_TYPE_INDEX_OFFSET_4 + 2;
    public static final String SIMAGE402 = "402";

    /**
     * 403, 404 and 405 follow 402 with no gap; the block's values run one apart in their offsets.
     */
    public static final int IIMAGE403 = WINDOWS_TYPE_INDEX_OFFSET_4 + 3;
    public static final String SIMAGE403 = "403";
    public static final int IIMAGE404 = WINDOWS_TYPE_INDEX_OFFSET_4 + 4;
    public static final String SIMAGE404 = "404";
    public static final int IIMAGE405 = WINDOWS_TYPE_INDEX_OFFSET_4 + 5;
    public static final String SIMAGE405 = "405";
   //个人1.0手机 -- 个人1.0 iPhone
    public static final int IIMAGE406 = WINDOWS_TYPE_INDEX_OFFSET_4 + 6;
    public static final String SIMAGE406 = "406";

   //个人1.0 ipad -- 个人1.0 平板
    public static final int IIMAGE407 = WINDOWS_TYPE_INDEX_OFFSET_4 + 7;
    public static final String SIMAGE407 = "407";

    /**
     * 408 to 410 continue the run after 406 and 407, each one higher than the last.
     */
    public static final int IIMAGE408 = WINDOWS_TYPE_INDEX_OFFSET_4 + 8;
    public static final String SIMAGE408 = "408";
    public static final int IIMAGE409 = WINDOWS_TYPE_INDEX_OFFSET_4 + 9;
    public static final String SIMAGE409 = "409";
    public static final int IIMAGE410 = WINDOWS_TYPE_INDEX_OFFSET_4 + 10;
    public static final String SIMAGE410 = "410";

    public static final int IIMAGE411 = WINDOWS_TYPE_INDEX_OFFSET_4 + 11;
    public static final String SIMAGE411 = "411";

    public static final int IIMAGE412 = WINDOWS_TYPE_INDEX_OFFSET_4 + 12;
    public static final String SIMAGE412 = "412";

    public static final int IIMAGE413 = WINDOWS_TYPE_INDEX_OFFSET_4 + 13;
    public static final String SIMAGE413 = "413";

    public static final int IIMAGE414 = WINDOWS_TYPE_INDEX_OFFSET_4 + 14;
    public static final String SIMAGE414 = "414";

    public static final int IIMAGE415 = WINDOWS_TYPE_INDEX_OFFSET_4 + 15;
    public static final String SIMAGE415 = "415";

    public static final int IIMAGE416 = WINDOWS_TYPE_INDEX_OFFSET_4 + 16;
    public static final String SIMAGE416 = "416";

    public static final int IIMAGE417 = WINDOWS_TYPE_INDEX_OFFSET_4 + 17;
    public static final String SIMAGE417 = "417";

    public static final int IIMAGE418 = WINDOWS_TYPE_INDEX_OFFSET_4 + 18;
    public static final String SIMAGE418 = "418";

    public static final int IIMAGE419 = WINDOWS_TYPE_INDEX_OFFSET_4 + 19;
    public static final String SIMAGE419 = "419";

    public static final int IIMAGE420 = WINDOWS_TYPE_INDEX_OFFSET_4 + 20;
    public static final String SIMAGE420 = "420";

    public static final int IIMAGE421 = WINDOWS_TYPE_INDEX_OFFSET_4 + 21;
    public static final String SIMAGE421 = "421";

    public static final int IIMAGE422 = WINDOWS_TYPE_INDEX_OFFSET_4 + 22;
    public static final String SIMAGE422 = "422";

    /**
     * 424 is declared here, ahead of 423, which comes after 429; the order of declarations does
     * not affect any value, because each is computed from the base alone.
     */
    public static final int IIMAGE424 = WINDOWS_TYPE_INDEX_OFFSET_4 + 24;
    public static final String SIMAGE424 = "424";

    public static final int IIMAGE425 = WINDOWS_TYPE_INDEX_OFFSET_4 + 25;
    public static final String SIMAGE425 = "425";

    public static final int IIMAGE426 = WINDOWS_TYPE_INDEX_OFFSET_4 + 26;
    public static final String SIMAGE426 = "426";

    public static final int IIMAGE427 = WINDOWS_TYPE_INDEX_OFFSET_4 + 27;
    public static final String SIMAGE427 = "427";

    public static final int IIMAGE428 = WINDOWS_TYPE_INDEX_OFFSET_4 + 28;
    public static final String SIMAGE428 = "428";

    public static final int IIMAGE429 = WINDOWS_TYPE_INDEX_OFFSET_4 + 29;
    public static final String SIMAGE429 = "429";

    /**
     * 400 + 23 = 423 fills the slot between 422 and 424, so the ints from 401 to 464 form one
     * unbroken range despite this out-of-order position.
     */
    public static final int IIMAGE423 = WINDOWS_TYPE_INDEX_OFFSET_4 + 23;
    public static final String SIMAGE423 = "423";

    public static final int IIMAGE430 = WINDOWS_TYPE_INDEX_OFFSET_4 + 30;
    public static final String SIMAGE430 = "430";

    //个人1.0common模式的手机
    public static final int IIMAGE431 = WINDOWS_TYPE_INDEX_OFFSET_4 + 31;
    /**
     * The text "431" pairs with 400 + 31; the same literal-equals-value rule holds for every entry
     * below.
     */
    public static final String SIMAGE431 = "431";

    public static final int IIMAGE432 = WINDOWS_TYPE_INDEX_OFFSET_4 + 32;
    public static final String SIMAGE432 = "432";

    //1.0版本
    public static final int IIMAGE433 = WINDOWS_TYPE_INDEX_OFFSET_4 + 33;
    public static final String SIMAGE433 = "433";

    //2.0版本
    public static final int IIMAGE434 = WINDOWS_TYPE_INDEX_OFFSET_4 + 34;
    /**
     * 400 + 34 = 434; like its neighbours, the pair moves only if both the offset and the literal
     * are edited.
     */
    public static final String SIMAGE434 = "434";

    //1.0版本
    public static final int IIMAGE435 = WINDOWS_TYPE_INDEX_OFFSET_4 + 35;
    public static final String SIMAGE435 = "435";

    //1.0版本
    public static final int IIMAGE436 = WINDOWS_TYPE_INDEX_OFFSET_4 + 36;
    public static final String SIMAGE436 = "436";

    //1.0版本
    public static final int IIMAGE437 = WINDOWS_TYPE_INDEX_OFFSET_4 + 37;
    public static final String SIMAGE437 = "437";

    //1.0版本
    public static final int IIMAGE438 = WINDOWS_TYPE_INDEX_OFFSET_4 + 38;
    public static final String SIMAGE438 = "438";

    //1.0版本
    public static final int IIMAGE439 = WINDOWS_TYPE_INDEX_OFFSET_4 + 39;
    public static final String SIMAGE439 = "439";

    //2.0版本
    public static final int IIMAGE440 = WINDOWS_TYPE_INDEX_OFFSET_4 + 40;
    /**
     * 400 + 40 = 440, paired with "440".
     */
    public static final String SIMAGE440 = "440";

    //1.0版本
    public static final int IIMAGE441 = WINDOWS_TYPE_INDEX_OFFSET_4 + 41;
    public static final String SIMAGE441 = "441";

    //1.0版本
    public static final int IIMAGE442 = WINDOWS_TYPE_INDEX_OFFSET_4 + 42;
    public static final String SIMAGE442 = "442";

    //2.0版本
    public static final int IIMAGE443 = WINDOWS_TYPE_INDEX_OFFSET_4 + 43;
    public static final String SIMAGE443 = "443";

    //1.0版本
    public static final int IIMAGE444 = WINDOWS_TYPE_INDEX_OFFSET_4 + 44;
    public static final String SIMAGE444 = "444";

    //1.0版本
    public static final int IIMAGE445 = WINDOWS_TYPE_INDEX_OFFSET_4 + 45;
    public static final String SIMAGE445 = "445";

    //1.0版本
    public static final int IIMAGE446 = WINDOWS_TYPE_INDEX_OFFSET_4 + 46;
    public static final String SIMAGE446 = "446";

    //1.0版本
    public static final int IIMAGE447 = WINDOWS_TYPE_INDEX_OFFSET_4 + 47;
    public static final String SIMAGE447 = "447";

    //1.0版本
    public static final int IIMAGE448 = WINDOWS_TYPE_INDEX_OFFSET_4 + 48;
    public static final String SIMAGE448 = "448";

    //1.0版本
    public static final int IIMAGE449 = WINDOWS_TYPE_INDEX_OFFSET_4 + 49;
    public static final String SIMAGE449 = "449";

    //1.0版本
    public static final int IIMAGE450 = WINDOWS_TYPE_INDEX_OFFSET_4 + 50;
    public static final String SIMAGE450 = "450";

    //1.0版本
    public static final int IIMAGE451 = WINDOWS_TYPE_INDEX_OFFSET_4 + 51;
    public static final String SIMAGE451 = "451";

    //1.0版本
    public static final int IIMAGE452 = WINDOWS_TYPE_INDEX_OFFSET_4 + 52;
    public static final String SIMAGE452 = "452";

    //2.0版本
    public static final int IIMAGE453 = WINDOWS_TYPE_INDEX_OFFSET_4 + 53;
    /**
     * 400 + 53 = 453; from here the offsets keep rising by one up to 64.
     */
    public static final String SIMAGE453 = "453";

    //2.0版本
    public static final int IIMAGE454 = WINDOWS_TYPE_INDEX_OFFSET_4 + 54;
    public static final String SIMAGE454 = "454";

    //1.0版本
    public static final int IIMAGE455 = WINDOWS_TYPE_INDEX_OFFSET_4 + 55;
    public static final String SIMAGE455 = "455";

    //2.0版本
    public static final int IIMAGE456 = WINDOWS_TYPE_INDEX_OFFSET_4 + 56;
    public static final String SIMAGE456 = "456";

    //1.0版本
    public static final int IIMAGE457 = WINDOWS_TYPE_INDEX_OFFSET_4 + 57;
    public static final String SIMAGE457 = "457";

    //1.0版本
    public static final int IIMAGE458 = WINDOWS_TYPE_INDEX_OFFSET_4 + 58;
    public static final String SIMAGE458 = "458";

    //1.0版本
    public static final int IIMAGE459 = WINDOWS_TYPE_INDEX_OFFSET_4 + 59;
    public static final String SIMAGE459 = "459";

    //1.0版本
    public static final int IIMAGE460 = WINDOWS_TYPE_INDEX_OFFSET_4 + 60;
    public static final String SIMAGE460 = "460";

    //1.0版本
    public static final int IIMAGE461 = WINDOWS_TYPE_INDEX_OFFSET_4 + 61;
    public static final String SIMAGE461 = "461";

    //1.0版本
    public static final int IIMAGE462 = WINDOWS_TYPE_INDEX_OFFSET_4 + 62;
    public static final String SIMAGE462 = "462";

    //2.0版本
    public static final int IIMAGE463 = WINDOWS_TYPE_INDEX_OFFSET_4 + 63;
    public static final String SIMAGE463 = "463";

    //1.0版本
    public static final int IIMAGE464 = WINDOWS_TYPE_INDEX_OFFSET_4 + 64;
    /**
     * 400 + 64 = 464 is the highest code in this block, which therefore holds 64 values, from 401
     * to 464.
     */
    public static final String SIMAGE464 = "464";


    // 个人 华为手机
    public static final int WINDOWS_TYPE_INDEX_OFFSET_9 = 900;
    /**
     * The name ends in 91, but the value is 900 + 1 = 901 and its text is "901"; the short name
     * does not spell out the number, so look a code up by its value, not by the digits in its
     * name.
     */
    public static final int IIMAGE91 = WINDOWS_TYPE_INDEX_OFFSET_9 + 1;
    public static final String SIMAGE91 = "901";
    // 个人 华为平板
    public static final int IIMAGE92 = WINDOWS_TYPE_INDEX_OFFSET_9 + 2;
    public static final String SIMAGE92 = "902";

    /**
     * 903 to 908 use the same short naming, where IIMAGE93 is 903 and IIMAGE98 is 908.
     */
    public static final int IIMAGE93 = WINDOWS_TYPE_INDEX_OFFSET_9 + 3; // 个人 华为 手机
    public static final String SIMAGE93 = "903";
    public static final int IIMAGE94 = WINDOWS_TYPE_INDEX_OFFSET_9 + 4; // 个人 华为 平板
    public static final String SIMAGE94 = "904";
    public static final int IIMAGE95 = WINDOWS_TYPE_INDEX_OFFSET_9 + 5; // 个人 华为 手机
    public static final String SIMAGE95 = "905";
    public static final int IIMAGE96 = WINDOWS_TYPE_INDEX_OFFSET_9 + 6; // 个人 华为 平板
    public static final String SIMAGE96 = "906";

    public static final int IIMAGE97 = WINDOWS_TYPE_INDEX_OFFSET_9 + 7; // 个人 华为 平板
    public static final String SIMAGE97 = "907";

    public static final int IIMAGE98 = WINDOWS_TYPE_INDEX_OFFSET_9 + 8; // 个人 华为
    public static final String SIMAGE98 = "908";

    /**
     * From 909 on, the names carry the full value, so IIMAGE909 is 900 + 9 = 909.
     */
    public static final int IIMAGE909 = WINDOWS_TYPE_INDEX_OFFSET_9 + 9;
    public static final String SIMAGE909 = "909";
    public static final int IIMAGE910 = WINDOWS_TYPE_INDEX_OFFSET_9 + 10;
    public static final String SIMAGE910 = "910";
    public static final int IIMAGE911 = WINDOWS_TYPE_INDEX_OFFSET_9 + 11;
    public static final String SIMAGE911 = "911";
    public static final int IIMAGE912 = WINDOWS_TYPE_INDEX_OFFSET_9 + 12;
    public static final String SIMAGE912 = "912";
    public static final int IIMAGE913 = WINDOWS_TYPE_INDEX_OFFSET_9 + 13;
    public static final String SIMAGE913 = "913";
    public static final int IIMAGE914 = WINDOWS_TYPE_INDEX_OFFSET_9 + 14;
    public static final String SIMAGE914 = "914";
    public static final int IIMAGE915 = WINDOWS_TYPE_INDEX_OFFSET_9 + 15;
    public static final String SIMAGE915 = "915";
    public static final int IIMAGE916 = WINDOWS_TYPE_INDEX_OFFSET_9 + 16;
    public static final String SIMAGE916 = "916";
    public static final int IIMAGE917 = WINDOWS_TYPE_INDEX_OFFSET_9 + 17;
    public static final String SIMAGE917 = "917";
    public static final int IIMAGE918 = WINDOWS_TYPE_INDEX_OFFSET_9 + 18;
    public static final String SIMAGE918 = "918";
    /**
     * 900 + 19 = 919, paired with "919".
     */
    public static final int IIMAGE919 = WINDOWS_TYPE_INDEX_OFFSET_9 + 19;
    public static final String SIMAGE919 = "919";
    public static final int IIMAGE920 = WINDOWS_TYPE_INDEX_OFFSET_9 + 20;
    public static final String SIMAGE920 = "920";
    public static final int IIMAGE921 = WINDOWS_TYPE_INDEX_OFFSET_9 + 21;
    public static final String SIMAGE921 = "921";
    public static final int IIMAGE922 = WINDOWS_TYPE_INDEX_OFFSET_9 + 22;
    public static final String SIMAGE922 = "922";
    public static final int IIMAGE923 = WINDOWS_TYPE_INDEX_OFFSET_9 + 23;
    public static final String SIMAGE923 = "923";
    public static final int IIMAGE924 = WINDOWS_TYPE_INDEX_OFFSET_9 + 24;
    public static final String SIMAGE924 = "924";
    public static final int IIMAGE925 = WINDOWS_TYPE_INDEX_OFFSET_9 + 25;
    public static final String SIMAGE925 = "925";
    public static final int IIMAGE926 = WINDOWS_TYPE_INDEX_OFFSET_9 + 26;
    public static final String SIMAGE926 = "926";
    public static final int IIMAGE927 = WINDOWS_TYPE_INDEX_OFFSET_9 + 27;
    public static final String SIMAGE927 = "927";
    public static final int IIMAGE928 = WINDOWS_TYPE_INDEX_OFFSET_9 + 28;
    public static final String SIMAGE928 = "928";
    public static final int IIMAGE929 = WINDOWS_TYPE_INDEX_OFFSET_9 + 29;
    /**
     * 900 + 29 = 929 ends this block, which holds 29 values, from 901 to 929.
     */
    public static final String SIMAGE929 = "929";

    // 个人 1.0手机 -- 个人1.0 iPhone
    public static final int WINDOWS_TYPE_INDEX_OFFSET_16 = 1600;
    /**
     * Unlike the other two blocks, this one starts at the base itself: 1600 + 0 = 1600, paired
     * with "1600".
     */
    public static final int IIMAGE16 = WINDOWS_TYPE_INDEX_OFFSET_16 + 0;
    public static final String SIMAGE16 = "1600";
    /**
     * The short name again hides the full value: IIMAGE161 is 1600 + 1 = 1601, not 161.
     */
    public static final int IIMAGE161 = WINDOWS_TYPE_INDEX_OFFSET_16 + 1;
    public static final String SIMAGE161 = "1601";
    public static final int IIMAGE162 = WINDOWS_TYPE_INDEX_OFFSET_16 + 2;
    public static final String SIMAGE162 = "1602";
    public static final int IIMAGE163 = WINDOWS_TYPE_INDEX_OFFSET_16 + 3;
    public static final String SIMAGE163 = "1603";
    /**
     * From 1604 on, the names carry the full four-digit value.
     */
    public static final int IIMAGE1604 = WINDOWS_TYPE_INDEX_OFFSET_16 + 4;
    public static final String SIMAGE1604 = "1604";
    public static final int IIMAGE1605 = WINDOWS_TYPE_INDEX_OFFSET_16 + 5;
    public static final String SIMAGE1605 = "1605";
    public static final int IIMAGE1606 = WINDOWS_TYPE_INDEX_OFFSET_16 + 6;
    public static final String SIMAGE1606 = "1606";
    public static final int IIMAGE1607 = WINDOWS_TYPE_INDEX_OFFSET_16 + 7;
    public static final String SIMAGE1607 = "1607";
    public static final int IIMAGE1608 = WINDOWS_TYPE_INDEX_OFFSET_16 + 8;
    public static final String SIMAGE1608 = "1608";
    public static final int IIMAGE1609 = WINDOWS_TYPE_INDEX_OFFSET_16 + 9;
    public static final String SIMAGE1609 = "1609";
    /**
     * 1600 + 10 = 1610, paired with "1610".
     */
    public static final int IIMAGE1610 = WINDOWS_TYPE_INDEX_OFFSET_16 + 10;
    public static final String SIMAGE1610 = "1610";
    public static final int IIMAGE1611 = WINDOWS_TYPE_INDEX_OFFSET_16 + 11;
    public static final String SIMAGE1611 = "1611";
    public static final int IIMAGE1612 = WINDOWS_TYPE_INDEX_OFFSET_16 + 12;
    public static final String SIMAGE1612 = "1612";
    public static final int IIMAGE1613 = WINDOWS_TYPE_INDEX_OFFSET_16 + 13;
    public static final String SIMAGE1613 = "1613";
    public static final int IIMAGE1614 = WINDOWS_TYPE_INDEX_OFFSET_16 + 14;
    public static final String SIMAGE1614 = "1614";
    public static final int IIMAGE1615 = WINDOWS_TYPE_INDEX_OFFSET_16 + 15;
    public static final String SIMAGE1615 = "1615";
    /**
     * 1600 + 16 = 1616 is the highest int in the block, which spans 17 values, from 1600 to 1616.
     */
    public static final int IIMAGE1616 = WINDOWS_TYPE_INDEX_OFFSET_16 + 16;
}
