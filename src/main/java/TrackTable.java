//存储赛场的信息；
public class TrackTable {
    /**
     * Instance fields initialise in textual order, so both base fields must stay above the layout
     * tables; declared below them, the tables would capture 0 instead of 15.
     */
    private int baseTimeLimit = 15; //时间时限；
    /**
     * Copied into the table rows at construction, so changing either base field later does not
     * alter any row.
     */
    private int baseSpeedLimit = 15; //速度时限；

    //比赛的类型；
    private final String[] trackModes =
        new String[] {
            "限时赛",
            "标准赛",
            "标准赛",
            "限速赛",
            "标准赛",
            "标准赛",
            "超车赛",
            "标准赛" };

    //赛道的名称；
    public static final String[] trackNames =
        new String[] {
            "秋名山 南段",
            "妙义山 西段",
            "妙义山 东段",
            "碓冰山 南段",
            "碓冰山 全段",
            "赤城山 全段",
            "秋名山 北段",
            "秋名山 全段" };

    /**
     * Each row is a pair of ints: in the shown data the first is a positive number from 1 to 10
     * and the second a signed value within -80 to 80, some written as plus or minus a base field.
     * This table has 70 rows; getTrackLayout gives rows 0 to 34 to track 1, rows 35 to 69 to track
     * 7 and all 70 to track 8. Every layout table ends with a row whose second value is
     * baseSpeedLimit, a row that the half tracks 1 and 4 leave out.
     */
    private final int[][] trackLayoutA = {
        { 1, -5 },
        { 2, 70 },
        { 2, 30 },
        { 1, -40 },
        { 1, baseTimeLimit },
        { 2, baseTimeLimit },
        { 2, 50 },
        { 2, -50 },
        { 3, 50 },
        { 4, -15 },
        { 1, -10 },
        { 1, 35 },
        { 1, -25 },
        { 1, -20 },
        { 1, 70 },
        { 7, -75 },
        { 4, 25 },
        { 2, -40 },
        { 1, -40 },
        { 2, -55 },
        { 1, 5 },
        { 1, 15 },
        { 3, 45 },
        { 2, 45 },
        { 4, 75 },
        { 3, 75 },
        { 1, -70 },
        { 2, -65 },
        { 2, 75 },
        { 3, 60 },
        { 6, -65 },
        { 2, -30 },
        { 1, -40 },
        { 1, -40 },
        { 6, 40 },
        { 1, baseSpeedLimit },
        { 2, -40 },
        { 1, -50 },
        { 5, 60 },
        { 1, 50 },
        { 7, 80 },
        { 4, baseTimeLimit },
        { 6, -baseTimeLimit },
        { 6, baseTimeLimit },
        { 6, -baseTimeLimit },
        { 2, -60 },
        { 4, 60 },
        { 4, baseTimeLimit },
        { 4, -20 },
        { 1, -50 },
        { 2, -50 },
        { 1, 30 },
        { 4, -55 },
        { 1, -50 },
        { 1, -30 },
        { 8, baseTimeLimit },
        { 10, 60 },
        { 4, 65 },
        { 2, 50 },
        { 2, 55 },
        { 3, -60 },
        { 5, -35 },
        { 5, -20 },
        { 4, 35 },
        { 1, 45 },
        { 1, -30 },
        { 2, -baseTimeLimit },
        { 3, 5 },
        { 2, 40 },
        { 7, baseSpeedLimit },
    };

    /**
     * 31 rows: track 5 takes all of them and track 4 only the first 31 / 2 = 15, so rows 15 to 30
     * appear in track 5 alone.
     */
    private final int[][] trackLayoutB = {
        { 1, -50 },
        { 4, 50 },
        { 2, 45 },
        { 9, -45 },
        { 1, 40 },
        { 1, -5 },
        { 1, 5 },
        { 2, -20 },
        { 1, 10 },
        { 1, -5 },
        { 2, 5 },
        { 3, -80 },
        { 1, -10 },
        { 1, -60 },
        { 2, 5 },
        { 2, -5 },
        { 1, 5 },
        { 3, -5 },
        { 3, -35 },
        { 5, 5 },
        { 3, -25 },
        { 3, baseTimeLimit },
        { 4, -baseTimeLimit },
        { 6, baseTimeLimit },
        { 5, -baseTimeLimit },
        { 4, baseTimeLimit },
        { 3, 45 },
        { 1, -5 },
        { 1, 40 },
        { 1, -45 },
        { 2, baseSpeedLimit }
    };

    /**
     * Used whole for track 2.
     */
    private final int[][] trackLayoutC = {
        { 1, 35 },
        { 1, -40 },
        { 2, -50 },
        { 1, -10 },
        { 1, 5 },
        { 4, 60 },
        { 2, 65 },
        { 1, -60 },
        { 1, 35 },
        { 1, -75 },
        { 1, 25 },
        { 1, -45 },
        { 1, 70 },
        { 1, 55 },
        { 1, -30 },
        { 1, 75 },
        { 1, -45 },
        { 1, -40 },
        { 2, 20 },
        { 1, 75 },
        { 1, 70 },
        { 2, 40 },
        { 1, -10 },
        { 3, -30 },
        { 1, -40 },
        { 2, -70 },
        { 4, 75 },
        { 2, 65 },
        { 1, -20 },
        { 1, 40 },
        { 2, 60 },
        { 1, -50 },
        { 1, -45 },
        { 1, -75 },
        { 2, 30 },
        { 2, 20 },
        { 2, -35 },
        { 1, baseSpeedLimit },
    };

    /**
     * Used whole for track 3.
     */
    private final int[][] trackLayoutD = {
        { 2, 40 },
        { 1, -40 },
        { 2, 60 },
        { 2, 40 },
        { 1, -5 },
        { 1, 5 },
        { 2, -40 },
        { 1, 50 },
        { 2, 80 },
        { 1, -60 },
        { 1, -60 },
        { 3, 45 },
        { 7, -75 },
        { 5, 40 },
        { 3, -30 },
        { 4, 45 },
        { 1, 25 },
        { 1, 35 },
        { 1, -5 },
        { 1, -70 },
        { 1, -30 },
        { 3, -75 },
        { 3, 40 },
        { 4, baseSpeedLimit },
    };

    /**
     * Used whole for track 6.
     */
    private final int[][] trackLayoutE = {
        { 1, 60 },
        { 2, -60 },
        { 1, 25 },
        { 1, -60 },
        { 1, -40 },
        { 1, 60 },
        { 2, 60 },
        { 1, -70 },
        { 2, 5 },
        { 1, -5 },
        { 1, 50 },
        { 1, -5 },
        { 2, 40 },
        { 1, -5 },
        { 2, 30 },
        { 1, -5 },
        { 1, 35 },
        { 1, -40 },
        { 2, 5 },
        { 1, -5 },
        { 1, 30 },
        { 2, -5 },
        { 1, 5 },
        { 1, -5 },
        { 1, 5 },
        { 1, baseTimeLimit },
        { 3, 5 },
        { 2, 30 },
        { 1, -45 },
        { 3, 50 },
        { 2, 25 },
        { 1, -40 },
        { 1, -20 },
        { 2, -60 },
        { 1, 30 },
        { 1, 5 },
        { 4, 50 },
        { 3, -40 },
        { 2, 50 },
        { 3, 5 },
        { 3, 50 },
        { 1, -20 },
        { 2, 30 },
        { 2, 40 },
        { 1, -50 },
        { 5, -60 },
        { 1, -50 },
        { 3, -65 },
        { 5, baseTimeLimit },
        { 5, -baseTimeLimit },
        { 4, 55 },
        { 2, 40 },
        { 2, -40 },
        { 3, 65 },
        { 1, baseSpeedLimit },
    };

    //获取比赛的类型；
    public String getModeName(int trackNumber) {
        // trackNumber is 1-based: track 1 reads index 0, and 0, negatives or anything above 8
        // throw ArrayIndexOutOfBoundsException.
        return trackModes[trackNumber - 1];
    }

    //获取赛道的名字；
    public String getTrackName(int trackNumber) {
        // Same 1-based indexing as getModeName; trackNames is static, so it can be read without a
        // TrackTable.
        return trackNames[trackNumber - 1];
    }

    //获取赛道的布局；
    public int[][] getTrackLayout(int trackNumber) {
        // Stays null for a trackNumber outside 1 to 8, since the switch has no default.
        int[][] outputLayout = null;

        // Tracks share tables: 1, 7 and 8 come from A, 4 and 5 from B, and 2, 3 and 6 from C, D
        // and E in turn.
        switch (trackNumber) {
        case 1:
            // Each case copies rows into new two-element arrays, so a caller may change the result
            // without touching the tables that later calls read.
            outputLayout = new int[trackLayoutA.length / 2][];
            // Integer division gives the half: 70 / 2 = 35 rows, indexes 0 to 34.
            for (int index = 0; index < trackLayoutA.length / 2; index++) {
                outputLayout[index] = new int[2];
                outputLayout[index][0] = trackLayoutA[index][0];
                outputLayout[index][1] = trackLayoutA[index][1];
            }
            break;
        case 2:
            outputLayout = new int[trackLayoutC.length][];
            for (int index = 0; index < trackLayoutC.length; index++) {
                outputLayout[index] = new int[2];
                outputLayout[index][0] = trackLayoutC[index][0];
                outputLayout[index][1] = trackLayoutC[index][1];
            }
            break;
        case 3:
            outputLayout = new int[trackLayoutD.length][];
            for (int index = 0; index < trackLayoutD.length; index++) {
                outputLayout[index] = new int[2];
                outputLayout[index][0] = trackLayoutD[index][0];
                outputLayout[index][1] = trackLayoutD[index][1];
            }
            break;
        case 4:
            outputLayout = new int[trackLayoutB.length / 2][];
            // Rows 0 to 14 only; for B's odd length the division rounds down.
            for (int index = 0; index < trackLayoutB.length / 2; index++) {
                outputLayout[index] = new int[2];
                outputLayout[index][0] = trackLayoutB[index][0];
                outputLayout[index][1] = trackLayoutB[index][1];
            }
            break;
        case 5:
            outputLayout = new int[trackLayoutB.length][];
            for (int index = 0; index < trackLayoutB.length; index++) {
                outputLayout[index] = new int[2];
                outputLayout[index][0] = trackLayoutB[index][0];
                outputLayout[index][1] = trackLayoutB[index][1];
            }
            break;
        case 6:
            outputLayout = new int[trackLayoutE.length][];
            for (int index = 0; index < trackLayoutE.length; index++) {
                outputLayout[index] = new int[2];
                outputLayout[index][0] = trackLayoutE[index][0];
                outputLayout[index][1] = trackLayoutE[index][1];
            }
            break;
        case 7:
            outputLayout = new int[trackLayoutA.length / 2][];
            for (int index = 0; index < trackLayoutA.length / 2; index++) {
                outputLayout[index] = new int[2];
                // The source index is offset by half the length, so output row 0 is A's row 35 and
                // output row 34 is A's row 69.
                outputLayout[index][0] = trackLayoutA[trackLayoutA.length / 2 + index][0];
                outputLayout[index][1] = trackLayoutA[trackLayoutA.length / 2 + index][1];
            }
            break;
        case 8:
            // Track 8 is A whole, which is the halves of tracks 1 and 7 joined in order.
            outputLayout = new int[trackLayoutA.length][];
            for (int index = 0; index < trackLayoutA.length; index++) {
                outputLayout[index] = new int[2];
                outputLayout[index][0] = trackLayoutA[index][0];
                outputLayout[index][1] = trackLayoutA[index][1];
            }
            break;
        }

        // Callers receive null for an unknown track number and must check for it.
        return outputLayout;
    }
}
