/*
 * Holds String constants only, with no methods or state: four runs of 18 keys, one run per field
 * of a slot, where the first two digits name the field and the last two the slot. Keys are
 * strings, not ints. Slot 12, for example, uses "7012", "7112", "7212" and "7312", and every run
 * climbs by one per slot with no gaps.
 */
package com.garnelio.blf;

/**
 * Nvram keys of the multi-purpose key slots 1 to 18, which BLFManager fills with BLF members (slots
 * 19 to 24 use its own 6001/6201/6401/6601 bases). Slot n has mode 7000+n, account 7100+n, name
 * 7200+n and number 7300+n.
 */
public class BLFNvram {

    /**
     * Mode keys. The slot number is zero-padded to two digits, so slot 9 is "7009" and slot 10 is
     * "7010", and every key in the class stays four characters long.
     */
    public static final String P_VALUE_MULTI_KEY_1_MODE = "7001";
    public static final String P_VALUE_MULTI_KEY_2_MODE = "7002";
    public static final String P_VALUE_MULTI_KEY_3_MODE = "7003";
    public static final String P_VALUE_MULTI_KEY_4_MODE = "7004";
    public static final String P_VALUE_MULTI_KEY_5_MODE = "7005";
    public static final String P_VALUE_MULTI_KEY_6_MODE = "7006";
    public static final String P_VALUE_MULTI_KEY_7_MODE = "7007";
    public static final String P_VALUE_MULTI_KEY_8_MODE = "7008";
    public static final String P_VALUE_MULTI_KEY_9_MODE = "7009";
    public static final String P_VALUE_MULTI_KEY_10_MODE = "7010";
    public static final String P_VALUE_MULTI_KEY_11_MODE = "7011";
    public static final String P_VALUE_MULTI_KEY_12_MODE = "7012";
    public static final String P_VALUE_MULTI_KEY_13_MODE = "7013";
    public static final String P_VALUE_MULTI_KEY_14_MODE = "7014";
    public static final String P_VALUE_MULTI_KEY_15_MODE = "7015";
    public static final String P_VALUE_MULTI_KEY_16_MODE = "7016";
    public static final String P_VALUE_MULTI_KEY_17_MODE = "7017";
    /**
     * Slot 18 is the last in every run here; no key in this class ends above 18.
     */
    public static final String P_VALUE_MULTI_KEY_18_MODE = "7018";

    /**
     * Account keys: each is its slot's mode key plus 100, so slot 1 pairs "7001" with "7101" and
     * slot 18 pairs "7018" with "7118".
     */
    public static final String P_VALUE_MULTI_KEY_1_ACCT = "7101";
    public static final String P_VALUE_MULTI_KEY_2_ACCT = "7102";
    public static final String P_VALUE_MULTI_KEY_3_ACCT = "7103";
    public static final String P_VALUE_MULTI_KEY_4_ACCT = "7104";
    public static final String P_VALUE_MULTI_KEY_5_ACCT = "7105";
    public static final String P_VALUE_MULTI_KEY_6_ACCT = "7106";
    public static final String P_VALUE_MULTI_KEY_7_ACCT = "7107";
    public static final String P_VALUE_MULTI_KEY_8_ACCT = "7108";
    public static final String P_VALUE_MULTI_KEY_9_ACCT = "7109";
    public static final String P_VALUE_MULTI_KEY_10_ACCT = "7110";
    public static final String P_VALUE_MULTI_KEY_11_ACCT = "7111";
    public static final String P_VALUE_MULTI_KEY_12_ACCT = "7112";
    public static final String P_VALUE_MULTI_KEY_13_ACCT = "7113";
    public static final String P_VALUE_MULTI_KEY_14_ACCT = "7114";
    public static final String P_VALUE_MULTI_KEY_15_ACCT = "7115";
    public static final String P_VALUE_MULTI_KEY_16_ACCT = "7116";
    public static final String P_VALUE_MULTI_KEY_17_ACCT = "7117";
    public static final String P_VALUE_MULTI_KEY_18_ACCT = "7118";

    /**
     * Name keys: mode key plus 200, so slot 18 pairs "7018" with "7218" and slot 3 pairs "7003"
     * with "7203".
     */
    public static final String P_VALUE_MULTI_KEY_1_NAME = "7201";
    public static final String P_VALUE_MULTI_KEY_2_NAME = "7202";
    public static final String P_VALUE_MULTI_KEY_3_NAME = "7203";
    public static final String P_VALUE_MULTI_KEY_4_NAME = "7204";
    public static final String P_VALUE_MULTI_KEY_5_NAME = "7205";
    public static final String P_VALUE_MULTI_KEY_6_NAME = "7206";
    public static final String P_VALUE_MULTI_KEY_7_NAME = "7207";
    public static final String P_VALUE_MULTI_KEY_8_NAME = "7208";
    public static final String P_VALUE_MULTI_KEY_9_NAME = "7209";
    public static final String P_VALUE_MULTI_KEY_10_NAME = "7210";
    public static final String P_VALUE_MULTI_KEY_11_NAME = "7211";
    public static final String P_VALUE_MULTI_KEY_12_NAME = "7212";
    public static final String P_VALUE_MULTI_KEY_13_NAME = "7213";
    public static final String P_VALUE_MULTI_KEY_14_NAME = "7214";
    public static final String P_VALUE_MULTI_KEY_15_NAME = "7215";
    public static final String P_VALUE_MULTI_KEY_16_NAME = "7216";
    public static final String P_VALUE_MULTI_KEY_17_NAME = "7217";
    public static final String P_VALUE_MULTI_KEY_18_NAME = "7218";

    /**
     * The _ID keys form the 7300 run: mode key plus 300, so slot 5 gives "7305", and the highest
     * key in the class is "7318".
     */
    public static final String P_VALUE_MULTI_KEY_1_ID = "7301";
    public static final String P_VALUE_MULTI_KEY_2_ID = "7302";
    public static final String P_VALUE_MULTI_KEY_3_ID = "7303";
    public static final String P_VALUE_MULTI_KEY_4_ID = "7304";
    public static final String P_VALUE_MULTI_KEY_5_ID = "7305";
    public static final String P_VALUE_MULTI_KEY_6_ID = "7306";
    public static final String P_VALUE_MULTI_KEY_7_ID = "7307";
    public static final String P_VALUE_MULTI_KEY_8_ID = "7308";
    public static final String P_VALUE_MULTI_KEY_9_ID = "7309";
    public static final String P_VALUE_MULTI_KEY_10_ID = "7310";
    public static final String P_VALUE_MULTI_KEY_11_ID = "7311";
    public static final String P_VALUE_MULTI_KEY_12_ID = "7312";
    public static final String P_VALUE_MULTI_KEY_13_ID = "7313";
    public static final String P_VALUE_MULTI_KEY_14_ID = "7314";
    public static final String P_VALUE_MULTI_KEY_15_ID = "7315";
    public static final String P_VALUE_MULTI_KEY_16_ID = "7316";
    public static final String P_VALUE_MULTI_KEY_17_ID = "7317";
    public static final String P_VALUE_MULTI_KEY_18_ID = "7318";
}
