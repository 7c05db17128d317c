/*
 * Holds the simulation state for one game: a minute clock, a current route and level with its
 * shift schedule, item counts, per-entry progress, base values, up to six active regions, per-unit
 * states and energies, goal notices and linked events. The constructor reads every static table
 * from resource 88 through readTables and then calls resetAll, which sizes and clears the mutable
 * state. load and save stream that state in one fixed order. tickAll drives time: it feeds
 * advanceWallClock and, while no rest countdown runs, shifts base values, ticks regions, updates
 * units and runs notice cooldowns. Interactions enter through resolveAction and the
 * collect*Options methods, which read the trigger tables and call setUnitState, shiftOffset and
 * raiseEvent; raiseEvent settles goals and notices and reports to GameController and World.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DailyRoutine {
    /**
     * Entry tables, parallel by entry: entryParams holds the five per-level increments that
     * advanceProgress adds, entryLinks the six per-level values that getEntryLink picks, and
     * entryRanges the two range values and the text that applyEntry uses.
     */
    private short[] entryIds;
    private int[][] entryParams;
    private short[][] entryRanges;
    private short[][] entryLinks;

    /**
     * Per-route rows, indexed by a route such as objRank[0]. groupC is the type that matchesType
     * and pickSlotFor compare, groupD is a unit index that isAllowed and the 0x4000 trigger rows
     * check, and groupE and groupF are the two capacities that currentCapacity chooses between.
     */
    private short[] groupA;
    private short[] groupB;
    private short[] groupC;
    private byte[] groupD;
    private short[] groupE;
    private short[] groupF;
    private short[] groupG;
    /**
     * Per-route, per-level tables indexed [route][level] and read by getPayShown, getPayPerShift,
     * getWorkDays, getShiftStart, getShiftEnd and getPromotionNeeds. D and E are minutes of the
     * day, and C is a mask of TYPE_MASKS bits.
     */
    private short[][] groupSetA;
    private short[][] groupSetB;
    private short[][] groupSetC;
    private short[][] groupSetD;
    private short[][] groupSetE;
    private byte[][][] groupSetF;

    /**
     * Aspiration rows. itemD is the goal mask that selects tags in raiseEvent and releaseAll.
     */
    private short[] itemA;
    private short[] itemB;
    private short[] itemC;
    private short[] itemD;

    /**
     * Tag rows: tagA holds the codes for getBandCode, and tagB holds the per-goal flag bits that
     * raiseEvent, pickTarget and releaseAll test.
     */
    private short[] tagA;
    private short[] tagB;

    public int entryCount;
    /**
     * Route rows, entryCount long. routeX and routeY seed baseValues and valuesStart, and
     * collectFlags ORs in routeFlags while a base value is below its routeZ limit.
     */
    private short[] routeA;
    private int[] routeX;
    private int[] routeY;
    private short[] routeFlags;
    private int[] routeZ;
    private short[] routeCost;
    private short[] routeTime;

    /**
     * Goal kinds that come due after three days; each has a matching lastActionTimes slot.
     */
    private byte[] dayCodes;

    /**
     * Region tables, indexed by region. regionLimit counts thousands of tick units, each one clock
     * minute. regionKind is the region that follows on expiry, and while that region is active
     * regionHolds is blocked. regionTier is a lastActionTimes index or -1. regionTypes and
     * regionValues are the thresholds, regionSlots and regionWeights the tierValues contributions,
     * and regionOrder and regionScores the valuesEnd contributions.
     */
    private int regionCount;
    private short[] regionId;
    private int[] regionLimit;
    private byte[] regionKind;
    private byte[] regionTier;
    private byte[] regionFlags;
    private byte[][] regionTypes;
    private int[][] regionValues;
    private byte[][] regionSlots;
    private byte[][] regionWeights;
    private byte[][] regionOrder;
    private int[][] regionScores;

    /**
     * ruleId gives the text id posted when a unit masters a kind. ruleValue names the kind that
     * equipObject removes before adding this one, or -1.
     */
    private short[] ruleId;
    private short[] ruleValue;

    /**
     * Length of each unit's offset row.
     */
    private int ruleCount;
    /**
     * Tables indexed by unit state. actionId is the code getActionCode returns, and actionKind
     * holds flag bits tested across the class. actionCostA and actionCostB are message codes.
     * actionBytesA, actionBytesB and actionValues hold the target, axis and limit of each
     * transition rule.
     */
    private short[] actionId;
    private byte[] actionKind;
    private short[] actionCostA;
    private short[] actionCostB;
    private byte[][] actionBytesA;
    private byte[][] actionBytesB;
    private short[][] actionValues;

    /**
     * Row 0 of the object tables belongs to the current route and the five-entry id row; every
     * unit loop starts at 1.
     */
    public int objectCount;
    private short[] objIcon;
    private byte[] objLevel;
    private byte[][] objSlots;
    private short[] objGroup;
    private byte[] objFlags;
    private byte[] objMin;
    private byte[] objRank;
    private byte[] objTier;
    private byte[][] objIdsA;
    private byte[][] objIdsB;

    /**
     * Rows of twelve bytes, returned by getSlotRow.
     */
    public int slotRows;
    private byte[][] slotMatrix;

    /**
     * One entry per energy axis, posted as text when a unit's dominant axis changes.
     */
    private short[] pendingItems;

    /**
     * Trigger rows. triggerIds are menu ids, triggerTargets the grouping targets and triggerFlags
     * the filter bits; the per-step arrays are what findTriggerIndex tests and resolveAction
     * applies.
     */
    private int dataCount;
    private short[] triggerIds;
    private short[] triggerTargets;
    private int[] triggerFlags;
    private short[] triggerCosts;
    private byte[][] triggerBytes;
    private byte[][] triggerSlotA;
    private byte[][] triggerSlotB;
    private int[][] triggerParams;
    private short[][] triggerPower;
    private byte[][] triggerGainA;
    private byte[][] triggerGainB;
    private byte[][] triggerAxisA;
    private byte[][] triggerAxisB;
    private short[][] triggerCost;

    public boolean flagL;
    public boolean flagM;
    public boolean flagN;
    public int markerValue;
    public short statusMask;
    /**
     * Scratch buffer that stats.collectActions fills for collectTypeOptions.
     */
    private short[] candidates = new short[20];
    /**
     * Weekday bits, indexed by dayOf, tested against the work-day masks in groupSetC.
     */
    public static final int[] TYPE_MASKS = {0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100};
    public static final int[] TYPE_CODES = {552, 553, 554, 555, 556, 557, 558};
    /**
     * Tick units not yet turned into clock minutes, at 1000 per minute.
     */
    public int msRemainder;

    // times are in minutes; 1440 per day
    public int minuteOfDay;

    /**
     * deadlineA takes every advanceClock amount. deadlineB and deadlineC only grow, by the size of
     * negative amounts.
     */
    public int deadlineA;
    public int deadlineB;
    public int deadlineC;
    public boolean activeFlag;

    /**
     * Item counts, each capped by stats.maxCount.
     */
    private byte[] counts;
    /**
     * Per-entry progress in fixed point, 65536 per level.
     */
    private int[] progress;
    public static final int[] PAIR_MASKS = {0x1, 0x2};
    public static final int[] PAIR_CODES = {564, 565};

    /**
     * Weekday on which the current route was taken, or -1. For index 0, statusFor treats that
     * weekday as off shift and nextTimeFor skips it.
     */
    private byte lastDayBlock;
    /**
     * Actions since the route was set, and unforgiven penalties; three penalties drop the route.
     */
    private short actionCounter;
    private short penaltyCounter;
    /**
     * Last level set on each route, and a route suggestion redrawn once per clock day.
     */
    private byte[] visitCounts;
    private byte randomPick;
    private int randomTimer;

    /**
     * Active aspiration row, or -1; it also selects getFlagMask.
     */
    public byte activeIndex;
    /**
     * Goal offered but not yet accepted, or -1; cooldownTimer times both the offer and its expiry.
     */
    public byte pendingSlot;
    private int cooldownTimer;
    /**
     * Four slots holding accepted goals, -1 when free.
     */
    private byte[] slotOwners;

    /**
     * Bits for reached goals, numbered by order among the goals the active mask selects.
     */
    private int usedBits;
    private boolean fullFlag;
    public boolean busy;
    /**
     * lastActionTimes holds a stamp per day code, -1 while an active region pauses it. windowTimes
     * and otherTimes are the ten-slot lists that isWindowFree keeps.
     */
    private int[] lastActionTimes;
    private int[] windowTimes;
    private int[] otherTimes;
    /**
     * Bits set by setProgressFor, one per stats.menuIndex position.
     */
    private int menuBits;
    private int shiftCounter;
    /**
     * baseValues are clamped to 0 through 6553600. valuesStart, valuesEnd and valuesOffset feed
     * shiftValues.
     */
    private int[] baseValues;
    private int[] valuesStart;
    private int[] valuesEnd;
    private int[] valuesOffset;
    /**
     * Six region slots, -1 when empty, with their timers in tick units.
     */
    private short[] activeSlots;
    private int[] slotTimers;

    /**
     * One icon per tier, 0 to 11, as chosen by computeTier.
     */
    private static final short[] TIER_ICONS = {352, 353, 354, 355, 356, 357, 358, 359, 360, 361, 362, 363};
    /**
     * Four tier inputs summed from the active regions.
     */
    private int[] tierValues;
    private int tierIndex;
    public int levelValue;

    /**
     * Per-unit state, flags, fixed-point offsets, energies, last ten trigger slots and mastery
     * counters. Row arrays at index 0 stay null.
     */
    private byte[] unitState;
    private short[] unitFlags;
    private int[][] unitOffsets;
    private int[][] unitEnergy;
    private short[][] unitHistory;
    private byte[][] unitCounts;
    /**
     * tickMark counts toward energy decay. focusIndex and focusTimer track the unit that energy
     * messages report on.
     */
    private int tickMark;
    public int focusIndex;
    private int focusTimer;
    /**
     * Unit linked to each event (-1 when free, -2 when closed) and the minute of its last change.
     */
    private byte[] assignedTo;
    private int[] assignTimes;
    /**
     * Rest countdown in tick units; 0 means not resting.
     */
    private int restTicks;
    /**
     * Effect table of 100 keyed entries.
     */
    private short[] effectKeys;
    private int[] effectValues;
    private int[] effectTimes;

    /**
     * Pairs of (value, mask), read two entries at a time by pickSkillIcon.
     */
    private static final short[] SKILL_TABLE = new short[]{
            1, 0x5,
            0x3, 0x9,
            0x6, 0x1,
            0x7, 0x121,
            0x9, 0x141,
            0xb, 0x1,
            0xc, 0x121,
            0xf, 0x101,
            0x10, 0x105,
            0x11, 0x101,
            0x12, 0x101,
            0x13, 0x1,
            0x14, 0x201,
            0x15, 0x101,
            0x16, 0x101,
            0x18, 0x101,
            0x19, 0x131,
            0x1a, 0x431,
            0x1b, 0x101,
            0xff, 0x2,
            0xe, 0x101
    };

    /**
     * readTables must run first, because resetAll sizes its arrays from table lengths such as
     * groupA, eventA and objectCount.
     */
    public DailyRoutine() {
        readTables();
        resetAll();
    }

    /**
     * Draws a unit index from 1 up, with probability proportional to a weight taken from its
     * state: states 5 to 10 weigh 1, 3, 5, 7, 9 and 11, and units in other states or in group 0
     * are left out. Returns -1 when World.currentScene() is -1 or no unit qualifies. Example:
     * units in states 5 and 10 give a pool of 12 that holds the first once and the second 11
     * times.
     */
    public final int pickRandomTarget() {
        if (World.currentScene() == -1) {
            return -1;
        }

        int[] sizes = {5, 6, 7, 8, 9, 10};
        int[] weights = {1, 3, 5, 7, 9, 11};

        int total = 0;
        int sizeCount = sizes.length;
        for (int unit = 1; unit < objectCount; unit++) {
            if (getObjGroup(unit) == 0) {
                continue;
            }

            for (int k = 0; k < sizeCount; k++) {
                if (unitState[unit] == sizes[k]) {
                    total += weights[k];
                    // Setting k to the loop bound ends the size search at the first match.
                    k = sizeCount;
                }
            }
        }

        if (total == 0) {
            return -1;
        }

        // each candidate appears in the pool as often as its weight
        int[] pool = new int[total];
        int filled = 0;
        int sizeCount1 = sizes.length;
        for (int unit = 1; unit < objectCount; unit++) {
            if (getObjGroup(unit) == 0) {
                continue;
            }

            for (int k = 0; k < sizeCount1; k++) {
                if (unitState[unit] == sizes[k]) {
                    for (int w = 0; w < weights[k]; w++) {
                        // This pass repeats the first pass's filter, so filled reaches exactly
                        // total; the check keeps writes inside the pool.
                        if (filled < total) {
                            pool[filled] = unit;
                        }

                        filled++;
                    }

                    k = sizeCount1;
                }
            }
        }

        return pool[GameController.randomRange(0, pool.length - 1)];
    }

    /**
     * ORs the flag into statusMask and raises a flag-specific event for 2, 8, 16, 32 and 64, then
     * always raises 34. Event 44 follows once all of the low eight bits are set, so flags 1, 4 and
     * 128 only count toward that total. Repeating a flag raises its events again.
     */
    public final void addFlag(int flag) {
        statusMask |= flag;
        switch (flag) {
            case 2:
                raiseEvent(16);
                break;
            case 8:
                raiseEvent(17);
                break;
            case 16:
                raiseEvent(14);
                break;
            case 32:
                raiseEvent(14);
                break;
            case 64:
                raiseEvent(15);
                break;
        }

        raiseEvent(34);
        if (statusMask == 255) {
            raiseEvent(44);
        }
    }

    /**
     * Counts units from 1 whose unitFlags carry 0x20. Ten or more raise event 46, and every call
     * while that holds raises it again.
     */
    public final void checkCrowd() {
        int count = 0;
        for (int unit = 1; unit < objectCount; unit++) {
            if ((unitFlags[unit] & 0x20) != 0) {
                count++;
            }
        }

        if (count >= 10) {
            raiseEvent(46);
        }
    }

    /**
     * Places the unit on the first type-15 object (arrival spot) whose position no other live object
     * (type != -1) shares. It faces the first direction the spot's flags allow; with none, the next
     * object is tried.
     */
    public final boolean tryAssignFree(int unit) {
        for (int i = 0; i < GameController.stats.objectKinds.length; i++) {
            if (GameController.stats.objectKinds[i] != 15) {
                continue;
            }

            boolean free = true;
            for (int j = 0; j < GameController.stats.objectKinds.length; j++) {
                if (i != j) {
                    // Objects of kind -1 occupy no position.
                    if (GameController.stats.objectKinds[j] == -1) {
                        continue;
                    }

                    if (GameController.stats.objectX[i] == GameController.stats.objectX[j] && GameController.stats.objectY[i] == GameController.stats.objectY[j]) {
                        free = false;
                        break;
                    }
                }
            }

            if (free) {
                int facing = GameController.stats.getTypeFlags(GameController.stats.objectKinds[i]);
                for (int j = 0; j < 4; j++) {
                    if ((facing & DungeonLevel.DIRECTION_BITS[j]) != 0) {
                        // placeUnit receives the direction index j, not the bit.
                        GameController.stats.placeUnit(unit, GameController.stats.objectX[i], GameController.stats.objectY[i], j);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads resource 88 in one fixed order, section by section. Each section starts with its row
     * count, and the reads must match the resource layout exactly, so a field added or moved here
     * shifts every later section. Counts read with readByte are signed, so such a section holds at
     * most 127 rows; the trigger count uses readShort. Many fields come from
     * GameController.pickRandomValue, with those calls interleaved among the GameUtil reads, so
     * their order matters as much.
     */
    private void readTables() {
        GameUtil.openResource(88);
        byte count = GameUtil.readByte();
        entryIds = new short[count];
        entryParams = new int[count][5];
        entryRanges = new short[count][3];
        entryLinks = new short[count][6];
        for (int e = 0; e < count; e++) {
            entryIds[e] = GameController.pickRandomValue();
            for (int r = 0; r < 3; r++) {
                entryRanges[e][r] = GameController.pickRandomValue();
            }

            for (int p = 0; p < 5; p++) {
                entryParams[e][p] = GameUtil.readInt();
            }

            for (int l = 0; l < 6; l++) {
                entryLinks[e][l] = GameController.pickRandomValue();
            }
        }

        byte groupCount = GameUtil.readByte();
        groupA = new short[groupCount];
        groupB = new short[groupCount];
        groupC = new short[groupCount];
        groupD = new byte[groupCount];
        groupE = new short[groupCount];
        groupF = new short[groupCount];
        groupG = new short[groupCount];
        groupSetA = new short[groupCount][];
        groupSetB = new short[groupCount][];
        groupSetC = new short[groupCount][];
        groupSetD = new short[groupCount][];
        groupSetE = new short[groupCount][];
        groupSetF = new byte[groupCount][][];
        for (int g = 0; g < groupCount; g++) {
            groupA[g] = GameController.pickRandomValue();
            groupB[g] = GameController.pickRandomValue();
            groupC[g] = GameController.pickRandomValue();
            groupD[g] = GameUtil.readByte();
            groupE[g] = GameController.pickRandomValue();
            groupF[g] = GameController.pickRandomValue();
            groupG[g] = GameController.pickRandomValue();
            byte setSize = GameUtil.readByte();
            groupSetA[g] = new short[setSize];
            groupSetB[g] = new short[setSize];
            groupSetC[g] = new short[setSize];
            groupSetD[g] = new short[setSize];
            groupSetE[g] = new short[setSize];
            groupSetF[g] = new byte[setSize][4];
            for (int s = 0; s < setSize; s++) {
                groupSetA[g][s] = GameController.pickRandomValue();
                groupSetB[g][s] = GameUtil.readShort();
                groupSetC[g][s] = GameUtil.readShort();
                short timeA = GameUtil.readShort();
                short timeB = GameUtil.readShort();
                // stored as hhmm, converted to minutes
                int minA = timeA % 100 + timeA / 100 * 60;
                // Example: a stored 1830 gives 30 + 18 * 60 = 1110, and 945 gives 45 + 9 * 60 =
                // 585.
                int minB = timeB % 100 + timeB / 100 * 60;
                groupSetD[g][s] = (short) minA;
                groupSetE[g][s] = (short) minB;
                // Each groupSetF row holds kind, minimum, kind, minimum, in the order isAllowed
                // reads them.
                groupSetF[g][s][0] = (byte) GameController.pickRandomValue();
                groupSetF[g][s][1] = GameUtil.readByte();
                groupSetF[g][s][2] = (byte) GameController.pickRandomValue();
                groupSetF[g][s][3] = GameUtil.readByte();
            }
        }

        // The GameUtil results replace the per-group arrays before any other method reads them.
        groupSetA = GameUtil.trimShortRows(groupSetA);
        groupSetB = GameUtil.trimShortRows(groupSetB);
        groupSetC = GameUtil.trimShortRows(groupSetC);
        groupSetD = GameUtil.trimShortRows(groupSetD);
        groupSetE = GameUtil.trimShortRows(groupSetE);
        groupSetF = GameUtil.trimByteTables(groupSetF);

        byte itemCount = GameUtil.readByte();
        itemA = new short[itemCount];
        itemB = new short[itemCount];
        itemC = new short[itemCount];
        itemD = new short[itemCount];
        for (int it = 0; it < itemCount; it++) {
            itemA[it] = GameController.pickRandomValue();
            itemB[it] = GameController.pickRandomValue();
            itemC[it] = GameController.pickRandomValue();
            itemD[it] = GameUtil.readShort();
        }

        byte tagCount = GameUtil.readByte();
        tagA = new short[tagCount];
        tagB = new short[tagCount];
        for (int tg = 0; tg < tagCount; tg++) {
            tagA[tg] = GameController.pickRandomValue();
            tagB[tg] = GameUtil.readShort();
        }

        // entryCount sizes the route tables and baseValues. It differs from getEntryCount, which
        // is the entry table size.
        entryCount = GameUtil.readByte();
        routeA = new short[entryCount];
        routeX = new int[entryCount];
        routeY = new int[entryCount];
        routeFlags = new short[entryCount];
        routeZ = new int[entryCount];
        routeCost = new short[entryCount];
        routeTime = new short[entryCount];
        for (int rt = 0; rt < entryCount; rt++) {
            routeA[rt] = GameController.pickRandomValue();
            routeX[rt] = GameUtil.readInt();
            routeY[rt] = GameUtil.readInt();
            routeFlags[rt] = GameUtil.readShort();
            routeZ[rt] = GameUtil.readInt();
            routeCost[rt] = GameController.pickRandomValue();
            routeTime[rt] = GameController.pickRandomValue();
        }

        // The day-code count also sizes lastActionTimes in resetTimers.
        dayCodes = new byte[GameUtil.readByte()];
        for (int dc = 0; dc < dayCodes.length; dc++) {
            dayCodes[dc] = GameUtil.readByte();
        }

        regionCount = GameUtil.readByte();
        regionId = new short[regionCount];
        regionLimit = new int[regionCount];
        regionKind = new byte[regionCount];
        regionTier = new byte[regionCount];
        regionFlags = new byte[regionCount];
        regionTypes = new byte[regionCount][];
        regionValues = new int[regionCount][];
        regionSlots = new byte[regionCount][];
        regionWeights = new byte[regionCount][];
        regionOrder = new byte[regionCount][];
        regionScores = new int[regionCount][];
        for (int rg = 0; rg < regionCount; rg++) {
            regionId[rg] = GameController.pickRandomValue();
            regionLimit[rg] = GameUtil.readInt();
            regionKind[rg] = GameUtil.readByte();
            regionTier[rg] = GameUtil.readByte();
            regionFlags[rg] = GameUtil.readByte();
            byte typeCount = GameUtil.readByte();
            regionTypes[rg] = new byte[typeCount];
            regionValues[rg] = new int[typeCount];
            for (int q = 0; q < typeCount; q++) {
                regionTypes[rg][q] = GameUtil.readByte();
                regionValues[rg][q] = GameUtil.readInt();
            }

            byte slotCount = GameUtil.readByte();
            regionSlots[rg] = new byte[slotCount];
            regionWeights[rg] = new byte[slotCount];
            for (int q = 0; q < slotCount; q++) {
                regionSlots[rg][q] = (byte) GameController.pickRandomValue();
                regionWeights[rg][q] = GameUtil.readByte();
            }

            byte orderCount = GameUtil.readByte();
            regionOrder[rg] = new byte[orderCount];
            regionScores[rg] = new int[orderCount];
            for (int q = 0; q < orderCount; q++) {
                regionOrder[rg][q] = GameUtil.readByte();
                regionScores[rg][q] = GameUtil.readInt();
            }
        }

        regionTypes = GameUtil.trimByteRows(regionTypes);
        regionValues = GameUtil.trimIntRows(regionValues);
        regionSlots = GameUtil.trimByteRows(regionSlots);
        regionWeights = GameUtil.trimByteRows(regionWeights);
        regionOrder = GameUtil.trimByteRows(regionOrder);
        regionScores = GameUtil.trimIntRows(regionScores);

        byte ruleRowCount = GameUtil.readByte();
        ruleId = new short[ruleRowCount];
        ruleValue = new short[ruleRowCount];
        for (int ru = 0; ru < ruleRowCount; ru++) {
            ruleId[ru] = GameController.pickRandomValue();
            ruleValue[ru] = GameUtil.readByte();
        }

        // Read apart from the rule rows, ruleCount sizes each unit's offset row in initUnitStates.
        ruleCount = GameUtil.readByte();
        byte actionCount = GameUtil.readByte();
        actionId = new short[actionCount];
        actionKind = new byte[actionCount];
        actionCostA = new short[actionCount];
        actionCostB = new short[actionCount];
        actionBytesA = new byte[actionCount][];
        actionBytesB = new byte[actionCount][];
        actionValues = new short[actionCount][];
        for (int ac = 0; ac < actionCount; ac++) {
            actionId[ac] = GameController.pickRandomValue();
            actionKind[ac] = GameUtil.readByte();
            actionCostA[ac] = GameController.pickRandomValue();
            actionCostB[ac] = GameController.pickRandomValue();
            // This row's rule count comes from readLength, not readByte.
            int valueCount = GameUtil.readLength();
            actionBytesA[ac] = new byte[valueCount];
            actionBytesB[ac] = new byte[valueCount];
            actionValues[ac] = new short[valueCount];
            for (int q = 0; q < valueCount; q++) {
                actionBytesA[ac][q] = GameUtil.readByte();
                actionBytesB[ac][q] = GameUtil.readByte();
                actionValues[ac][q] = GameUtil.readShort();
            }
        }

        actionBytesA = GameUtil.trimByteRows(actionBytesA);
        actionBytesB = GameUtil.trimByteRows(actionBytesB);
        actionValues = GameUtil.trimShortRows(actionValues);

        // Row 0 holds the current route and level in objRank and objTier, and its id row is the
        // one equipObject edits; later rows are units.
        objectCount = GameUtil.readByte();
        objIcon = new short[objectCount];
        objLevel = new byte[objectCount];
        objSlots = new byte[objectCount][10];
        objGroup = new short[objectCount];
        objFlags = new byte[objectCount];
        objMin = new byte[objectCount];
        objRank = new byte[objectCount];
        objTier = new byte[objectCount];
        objIdsA = new byte[objectCount][];
        objIdsB = new byte[objectCount][];
        for (int ob = 0; ob < objectCount; ob++) {
            objIcon[ob] = GameController.pickRandomValue();
            objLevel[ob] = GameUtil.readByte();
            for (int q = 0; q < 10; q++) {
                objSlots[ob][q] = GameUtil.readByte();
            }

            objGroup[ob] = GameController.pickRandomValue();
            objFlags[ob] = GameUtil.readByte();
            objMin[ob] = GameUtil.readByte();
            objRank[ob] = GameUtil.readByte();
            objTier[ob] = GameUtil.readByte();
            byte idCountA = GameUtil.readByte();
            objIdsA[ob] = new byte[idCountA];
            for (int q = 0; q < idCountA; q++) {
                objIdsA[ob][q] = GameUtil.readByte();
            }

            byte idCountB = GameUtil.readByte();
            objIdsB[ob] = new byte[idCountB];
            for (int q = 0; q < idCountB; q++) {
                objIdsB[ob][q] = GameUtil.readByte();
            }
        }

        // Each slot row is twelve bytes wide.
        slotRows = GameUtil.readByte();
        slotMatrix = new byte[slotRows][12];
        for (int sr = 0; sr < slotRows; sr++) {
            for (int q = 0; q < 12; q++) {
                slotMatrix[sr][q] = GameUtil.readByte();
            }
        }

        // The length of pendingItems sets the number of energy axes per unit.
        byte pendingCount = GameUtil.readByte();
        pendingItems = new short[pendingCount];
        for (int pi = 0; pi < pendingCount; pi++) {
            pendingItems[pi] = GameController.pickRandomValue();
        }

        dataCount = GameUtil.readShort();
        triggerIds = new short[dataCount];
        triggerTargets = new short[dataCount];
        triggerFlags = new int[dataCount];
        triggerCosts = new short[dataCount];
        triggerBytes = new byte[dataCount][];
        triggerSlotA = new byte[dataCount][];
        triggerSlotB = new byte[dataCount][];
        triggerParams = new int[dataCount][];
        triggerPower = new short[dataCount][];
        triggerGainA = new byte[dataCount][];
        triggerGainB = new byte[dataCount][];
        triggerAxisA = new byte[dataCount][];
        triggerAxisB = new byte[dataCount][];
        triggerCost = new short[dataCount][];
        for (int tr = 0; tr < dataCount; tr++) {
            triggerIds[tr] = GameController.pickRandomValue();
            triggerTargets[tr] = GameController.pickRandomValue();
            triggerFlags[tr] = GameUtil.readInt();
            triggerCosts[tr] = GameController.pickRandomValue();
            byte stepCount = GameUtil.readByte();
            triggerSlotA[tr] = new byte[stepCount];
            triggerSlotB[tr] = new byte[stepCount];
            triggerParams[tr] = new int[stepCount];
            triggerPower[tr] = new short[stepCount];
            triggerGainA[tr] = new byte[stepCount];
            triggerGainB[tr] = new byte[stepCount];
            triggerAxisA[tr] = new byte[stepCount];
            triggerAxisB[tr] = new byte[stepCount];
            triggerCost[tr] = new short[stepCount];
            for (int q = 0; q < stepCount; q++) {
                triggerSlotA[tr][q] = GameUtil.readByte();
                triggerSlotB[tr][q] = GameUtil.readByte();
                int param = GameUtil.readInt();
                // Odd parameters are stored as their bitwise complement, so 5 becomes -6 and 6
                // stays 6. Every stored value is even, and the masks from getStepMask never test
                // bit 0.
                triggerParams[tr][q] = (param & 1) != 0 ? ~param : param;
                triggerPower[tr][q] = GameUtil.readShort();
                triggerGainA[tr][q] = GameUtil.readByte();
                triggerGainB[tr][q] = GameUtil.readByte();
                triggerAxisA[tr][q] = GameUtil.readByte();
                triggerAxisB[tr][q] = GameUtil.readByte();
                triggerCost[tr][q] = GameUtil.readShort();
            }

            byte byteCount = GameUtil.readByte();
            // The count byte is consumed either way. Only rows without bit 0x40000000 read that
            // many bytes; the others share row 26's array.
            if ((triggerFlags[tr] & 0x40000000) == 0) {
                triggerBytes[tr] = new byte[byteCount];
                int length = triggerBytes[tr].length;
                for (int q = 0; q < length; q++) {
                    triggerBytes[tr][q] = GameUtil.readByte();
                }
            } else {
                triggerBytes[tr] = triggerBytes[26];
            }
        }

        triggerBytes = GameUtil.trimByteRows(triggerBytes);
        triggerSlotA = GameUtil.trimByteRows(triggerSlotA);
        triggerSlotB = GameUtil.trimByteRows(triggerSlotB);
        triggerParams = GameUtil.trimIntRows(triggerParams);
        triggerPower = GameUtil.trimShortRows(triggerPower);
        triggerGainA = GameUtil.trimByteRows(triggerGainA);
        triggerGainB = GameUtil.trimByteRows(triggerGainB);
        triggerAxisA = GameUtil.trimByteRows(triggerAxisA);
        triggerAxisB = GameUtil.trimByteRows(triggerAxisB);
        triggerCost = GameUtil.trimShortRows(triggerCost);

        // Bonus rows: two progress thresholds and four outcome/value pairs that applyEvent and
        // getBonusValue pick by sub.
        byte bonusCount = GameUtil.readByte();
        bonusIds = new short[bonusCount];
        bonusMinA = new byte[bonusCount];
        bonusMinB = new byte[bonusCount];
        bonusOwnerA = new byte[bonusCount];
        bonusValueA = new short[bonusCount];
        bonusOwnerB = new byte[bonusCount];
        bonusValueB = new short[bonusCount];
        bonusOwnerC = new byte[bonusCount];
        bonusValueC = new short[bonusCount];
        bonusOwnerD = new byte[bonusCount];
        bonusValueD = new short[bonusCount];
        for (int bo = 0; bo < bonusCount; bo++) {
            bonusIds[bo] = GameController.pickRandomValue();
            bonusMinA[bo] = GameUtil.readByte();
            bonusMinB[bo] = GameUtil.readByte();
            bonusOwnerA[bo] = GameUtil.readByte();
            bonusValueA[bo] = GameController.pickRandomValue();
            bonusOwnerB[bo] = GameUtil.readByte();
            bonusValueB[bo] = GameController.pickRandomValue();
            bonusOwnerC[bo] = GameUtil.readByte();
            bonusValueC[bo] = GameController.pickRandomValue();
            bonusOwnerD[bo] = GameUtil.readByte();
            bonusValueD[bo] = GameController.pickRandomValue();
        }

        // Event rows. eventC is the trigger action that finds an event, eventLists the actions
        // assignEvent accepts, eventD a count entry and eventE a clock amount used by
        // releaseEvent.
        byte eventCount = GameUtil.readByte();
        eventKinds = new byte[eventCount];
        eventA = new short[eventCount];
        eventB = new short[eventCount];
        eventC = new short[eventCount];
        eventD = new short[eventCount];
        eventE = new short[eventCount];
        eventLists = new short[eventCount][];
        for (int ev = 0; ev < eventCount; ev++) {
            eventKinds[ev] = GameUtil.readByte();
            eventA[ev] = GameController.pickRandomValue();
            eventB[ev] = GameController.pickRandomValue();
            eventC[ev] = GameUtil.readShort();
            eventD[ev] = GameController.pickRandomValue();
            eventE[ev] = GameUtil.readShort();
            byte listCount = GameUtil.readByte();
            eventLists[ev] = new short[listCount];
            for (int q = 0; q < listCount; q++) {
                eventLists[ev][q] = GameUtil.readShort();
            }
        }
    }

    private byte[] bonusMinA;
    private byte[] bonusMinB;
    private short[] bonusIds;
    private byte[] bonusOwnerA;
    private short[] bonusValueA;
    private byte[] bonusOwnerB;
    private short[] bonusValueB;
    private byte[] bonusOwnerC;
    private short[] bonusValueC;
    private byte[] bonusOwnerD;
    private short[] bonusValueD;

    private byte[] eventKinds;
    private short[] eventA;
    private short[] eventB;
    private short[] eventC;
    private short[] eventD;
    private short[] eventE;
    private short[][] eventLists;

    /**
     * Minutes since midnight of the current day, 0 to 1439.
     */
    public final int getMinuteOfDay() {
        return minuteOf(minuteOfDay);
    }

    public final int minuteOf(int time) {
        return time % 1440;
    }

    public final int getDayOfWeek() {
        return dayOf(minuteOfDay);
    }

    /**
     * Weekday 0 to 6, counted from time 0; the index into TYPE_MASKS and TYPE_CODES.
     */
    public final int dayOf(int time) {
        return time / 1440 % 7;
    }

    /**
     * Rounds down to the day's first minute: 3000 gives 2880.
     */
    public final int dayStart(int time) {
        return time / 1440 * 1440;
    }

    /**
     * Whole days since minute 840, where resetClock starts the clock; 840 + 1440 gives 1.
     */
    public final int dayIndex() {
        return (minuteOfDay - 840) / 1440;
    }

    /**
     * Adds amount to deadlineA. A negative amount also raises deadlineB by its size, and deadlineC
     * too when flag is set. Example: -30 with flag true lowers deadlineA by 30 and raises B and C
     * by 30 each.
     */
    public final void advanceClock(int amount, boolean flag) {
        deadlineA += amount;
        if (amount < 0) {
            deadlineB -= amount;
            if (flag) {
                deadlineC -= amount;
            }
        }
    }

    /**
     * The clock starts at minute 840 of day 0.
     */
    private void resetClock() {
        minuteOfDay = 840;
        deadlineA = 999999999;
        deadlineB = 0;
        deadlineC = 0;
        activeFlag = false;
    }

    /**
     * Adds amount to msRemainder and moves minuteOfDay on by one minute per whole 1000, reporting
     * the old and new time to World.onTimeChanged. The test is strictly greater, so exactly 1000
     * waits for more. Example: a remainder of 800 plus 2700 gives 3500; three minutes pass and 500
     * stays.
     */
    private void advanceWallClock(int amount) {
        msRemainder += amount;
        if (msRemainder > 1000) {
            int seconds = msRemainder / 1000;
            msRemainder -= seconds * 1000;
            int oldTime = minuteOfDay;
            minuteOfDay += seconds;
            World.onTimeChanged(oldTime, minuteOfDay);
        }
    }

    /**
     * Fixed costs for actions 140 and 175, and 0 for any other. Action 140 costs 20 in a
     * character-type mode and 10 otherwise. Action 175 costs 15 when the current level's work-day
     * mask has bit 2, and 30 otherwise or with no route.
     */
    public final int getCostFor(int action) {
        if (action == 140) {
            if (GameController.isCharacterType(GameController.stats.mode)) {
                return 20;
            }
            return 10;
        }

        if (action == 175) {
            int slot;
            if ((slot = getObjRank(0)) != -1 && (getWorkDays(slot, getObjTier(0)) & 2) != 0) {
                return 15;
            }

            return 30;
        }

        return 0;
    }

    /**
     * A base length of 480 is raised to 540 when the unit's id list holds 10, or else lowered to
     * 420 when it holds 11. statusFor uses it for units without a route.
     */
    public final int durationOf(int action) {
        int duration;

        duration = 480;
        if (findObjIndexFor(action, 10) != -1) {
            duration = 540;
        } else if (findObjIndexFor(action, 11) != -1) {
            duration = 420;
        }

        return duration;
    }

    /**
     * Starts from now plus 600 minutes; for index 0 the 600 is first scaled by baseValues[1]
     * through GameUtil's fixed-point helpers. A unit with a route then takes its next shift start
     * less 60 minutes, if that lies after now and within one day.
     */
    public final int nextDeadline(int index) {
        int now = minuteOfDay;
        int next;
        if (index == 0) {
            next = now + GameUtil.fixedMul(65536 - GameUtil.fixedDiv(baseValues[1], 6553600), 600);
        } else {
            next = now + 600;
        }

        int slot;
        if ((slot = getObjRank(index)) != -1) {
            int limit;
            // Example: now 600 with the next shift at 1000 gives a limit of 940, within a day, so
            // the result is min(940, 1200) = 940.
            if ((limit = nextTimeFor(index, now) - 60) > now && limit - now < 1440) {
                next = Math.min(limit, next);
            }
        }

        return next;
    }

    /**
     * Jumps the clock to the current route's shift end, wrapping into tomorrow when that time has
     * passed: an end of 1020 at minute 1200 gives -180 + 1440 = 1260 minutes. It then applies
     * fixed base changes, some of them skipped while a given region is active, and starts the rest
     * countdown.
     */
    public final void startDay() {
        int delta;
        if ((delta = getShiftEnd(getObjRank(0), getObjTier(0)) - getMinuteOfDay()) < 0) {
            delta += 1440;
        }

        advanceWallClock(delta * 1000);
        // adjustUnlessActive skips its adjustment while the region given as its third argument is
        // active.
        adjustUnlessActive(1, -983040, 3);
        adjustUnlessActive(3, -1310720, 8);
        adjustBase(5, -1638400);
        adjustBase(2, getBaseValue(2) < 2293760 ? 3276800 : -983040);
        if (getObjRank(0) != 0) {
            adjustUnlessActive(0, -1310720, 0);
        }

        startRest();
    }

    /**
     * Advances the clock to time and applies the fixed base changes of a skipped stretch. A time
     * before now makes the amount negative, which only lowers msRemainder and leaves minuteOfDay
     * as it is.
     */
    public final void skipTo(int time) {
        advanceWallClock((time - minuteOfDay) * 1000);
        adjustBase(1, 6553600);
        adjustBase(2, -655360);
        adjustUnlessActive(0, -1310720, 0);
        adjustUnlessActive(3, -983040, 8);
        startRest();
    }

    /**
     * Allocated once, sized by stats.itemCount(), and zeroed on every reset.
     */
    private void ensureCounts() {
        if (counts == null) {
            counts = new byte[GameController.stats.itemCount()];
        }

        GameUtil.fillBytes(counts, 0);
    }

    public final int getCount(int index) {
        return counts[index];
    }

    public final int freeSlots() {
        return counts.length - GameUtil.countBytes(0, counts);
    }

    public final int findCount(int value) {
        return GameUtil.indexOfByteFrom(value, counts, 0);
    }

    /**
     * Caps the new count at stats.maxCount(index). There is no lower bound here, so trySpend
     * checks counts before taking.
     */
    public final void addCounter(int index, int amount) {
        counts[index] = (byte) Math.min(GameController.stats.maxCount(index), counts[index] + amount);
    }

    /**
     * Builds a pair of parallel menu lists headed by the trigger's id. listA gets the name of each
     * item with a positive count and item flag 0x40, and listB gets the trigger index once per
     * such item.
     */
    public final void collectTargetsA(short[] listA, short[] listB, int index) {
        short target = triggerIds[index];
        GameController.initList(listA, target);
        GameController.initList(listB, target);
        byte[] local = counts;
        for (int k = 0; k < local.length; k++) {
            if (local[k] <= 0) {
                continue;
            }

            if ((GameController.stats.itemFlags(k) & 0x40) == 0) {
                continue;
            }

            GameController.appendItem(listA, GameController.stats.itemName(k));
            GameController.appendItem(listB, index);
        }
    }

    /**
     * Same as collectTargetsA, but selects items with flag 0x800.
     */
    public final void collectTargetsB(short[] listA, short[] listB, int index) {
        short target = triggerIds[index];
        GameController.initList(listA, target);
        GameController.initList(listB, target);
        byte[] local = counts;
        for (int k = 0; k < local.length; k++) {
            if (local[k] <= 0) {
                continue;
            }

            if ((GameController.stats.itemFlags(k) & 0x800) == 0) {
                continue;
            }

            GameController.appendItem(listA, GameController.stats.itemName(k));
            GameController.appendItem(listB, index);
        }
    }

    /**
     * All-or-nothing: first checks that each part of the action has a count of at least 1, then
     * takes one of each, so a missing part leaves every count unchanged.
     */
    public final boolean trySpend(int action) {
        int count = GameController.stats.partCount(action);
        for (int k = 0; k < count; k++) {
            if (getCount(GameController.stats.partAt(action, k)) < 1) {
                return false;
            }
        }

        for (int k = 0; k < count; k++) {
            addCounter(GameController.stats.partAt(action, k), -1);
        }

        return true;
    }

    /**
     * Allocated once to the entry count and zeroed on each reset.
     */
    private void ensureProgress() {
        int size = getEntryCount();
        if (progress == null) {
            progress = new int[size];
        }

        GameUtil.fillInts(progress, 0);
    }

    public final int getProgress(int index) {
        return progress[index];
    }

    public final int getEntryCount() {
        return entryIds.length;
    }

    public final int getEntryId(int index) {
        return entryIds[index];
    }

    public final void applyEntry(int index) {
        GameUtil.applyRange(entryRanges[index][0], entryRanges[index][1], false);
        GameUtil.showText(entryRanges[index][2], null, null);
    }

    /**
     * Picks the link column for the entry's current level, one of the six columns read.
     */
    public final int getEntryLink(int index) {
        return entryLinks[index][progressLevel(index)];
    }

    /**
     * Progress is fixed point with 65536 per level, so the level is the integer part: 200000 gives
     * 3.
     */
    public final int progressLevel(int index) {
        return progress[index] / 65536;
    }

    /**
     * Adds the entry's increment for its current level and caps the result at the next level
     * boundary, so one call crosses at most one level; from level 5 up nothing changes. Example:
     * 65000 at level 0 with increment 1000 gives 66000, capped to 65536, which is level 1.
     */
    public final void advanceProgress(int index) {
        int[] local = progress;
        int level;
        if ((level = progressLevel(index)) < 5) {
            local[index] += entryParams[index][level];
            local[index] = Math.min(local[index], 65536 * (level + 1));
        }
    }

    /**
     * Clears the current route and level, the day block, both counters and the per-route levels,
     * and draws a route suggestion. randomTimer starts at 1440000, so the first tickRandom with a
     * positive amount redraws at once.
     */
    private void resetPicks() {
        objRank[0] = -1;
        objTier[0] = 0;
        lastDayBlock = -1;
        actionCounter = 0;
        penaltyCounter = 0;
        if (visitCounts == null) {
            visitCounts = new byte[groupA.length];
        }

        GameUtil.fillBytes(visitCounts, 0);
        // Subtracting 1 from the draw lets the suggestion be -1, the value pickSlotFor returns for
        // no slot.
        randomPick = (byte) (GameController.randomRange(0, groupA.length) - 1);
        randomTimer = 1440000;
    }

    /**
     * Redraws the suggestion once more than 1440000 units have passed, which is one clock day at
     * the 1000 units per minute that advanceWallClock uses.
     */
    private void tickRandom(int amount) {
        randomTimer += amount;
        if (randomTimer > 1440000) {
            randomTimer = 0;
            randomPick = (byte) (GameController.randomRange(0, groupA.length) - 1);
        }
    }

    /**
     * Makes (slot, value) the current route and level, with -1 dropping the route. It records the
     * level in visitCounts, clears both counters and, on a route change, blocks today through
     * lastDayBlock. For a route it then posts a notice with the next shift's weekday and the start
     * time, and shows the pay.
     */
    public final void setPick(int slot, int value) {
        byte oldSlot = objRank[0];
        byte oldValue = objTier[0];
        objRank[0] = (byte) slot;
        objTier[0] = (byte) value;
        if (slot != -1) {
            visitCounts[slot] = (byte) value;
        }

        actionCounter = 0;
        penaltyCounter = 0;
        if (slot == -1) {
            return;
        }

        if (oldSlot != slot) {
            lastDayBlock = (byte) getDayOfWeek();
        }

        // 533 for a new route, 534 for a higher level on the same route, and 536 for the same or a
        // lower level.
        int kind = oldSlot == slot ? (value > oldValue ? 534 : 536) : 533;
        int day = dayOf(nextTimeFor(0, minuteOfDay));
        int code;
        // 559 when the next shift falls on tomorrow's weekday; otherwise the code of that weekday
        // from TYPE_CODES.
        if (dayOf(minuteOfDay + 1440) == day) {
            code = 559;
        } else {
            code = TYPE_CODES[day];
        }

        SdkString first = GameUtil.getText(code);
        SdkString second = GameUtil.timeText();
        GameUtil.setTime(groupSetD[slot][value]);
        GameUtil.postTexts(-11, kind, first, second, GameUtil.getText(GameController.stats.getTypeName(groupC[slot])));
        // Mode 4 for a raise on the same route, 3 for any other change.
        int mode = 0;
        if (oldSlot == slot && value > oldValue) {
            mode = 4;
        } else if (slot != -1) {
            mode = 3;
        }

        World.showPayment(-11, getPayShown(slot, value), mode);
    }

    /**
     * Credits one shift's pay for the current route and level to deadlineA and accumulated, and
     * counts the action. On the 2nd, 5th, 8th and every third call after, one penalty is forgiven.
     * Returns the pay.
     */
    public final int rollDelta() {
        int delta = getPayPerShift(getObjRank(0), getObjTier(0));
        advanceClock(delta, false);
        accumulated += delta;
        actionCounter++;
        if (actionCounter % 3 == 2 && penaltyCounter > 0) {
            penaltyCounter--;
        }

        return delta;
    }

    /**
     * Three unforgiven penalties drop the route through setPick(-1, 0), which also zeroes both
     * counters.
     */
    public final void penalize() {
        penaltyCounter++;
        if (penaltyCounter >= 3) {
            setPick(-1, 0);
        }
    }

    /**
     * Kinds 1 to 4 return the levels of progress entries 1, 4, 3 and 2. Kind 5 returns the number
     * of units whose state has kind flag 0x10. Any other kind returns the level of entry 0.
     */
    public final int countByKind(int kind) {
        switch (kind) {
            case 1:
                return progressLevel(1);
            case 2:
                return progressLevel(4);
            case 3:
                return progressLevel(3);
            case 4:
                return progressLevel(2);
            case 5:
                int count = 0;
                for (int unit = 1; unit < objectCount; unit++) {
                    if ((getKindFlags(unitState[unit]) & 0x10) != 0) {
                        count++;
                    }
                }

                return count;
            default:
                return progressLevel(0);
        }
    }

    public final int getActionLabel(int kind) {
        switch (kind) {
            case 0:
                return 461;
            case 1:
                return 468;
            case 2:
                return 489;
            case 3:
                return 482;
            case 4:
                return 475;
            case 5:
                return 606;
            default:
                return 4;
        }
    }

    /**
     * Checks level slot of route against its promotion needs. Each of the two kind/minimum pairs
     * in groupSetF must be met by countByKind unless its kind is -1, and the route's linked unit
     * from groupD must not be in a state with kind flag 2. Example: needs {1, 2, -1, 0} pass once
     * progress entry 1 reaches level 2.
     */
    public final boolean isAllowed(int route, int slot) {
        byte[] bounds;
        byte boundA = (bounds = groupSetF[route][slot])[0];
        byte limitA = bounds[1];

        if (boundA != -1 && countByKind(boundA) < limitA) {
            return false;
        }

        byte boundB = bounds[2];
        byte limitB = bounds[3];

        if (boundB != -1 && countByKind(boundB) < limitB) {
            return false;
        }

        int unit;
        unit = groupFlagOf(route);
        if ((getKindFlags(unitState[unit]) & 2) != 0) {
            return false;
        }

        return true;
    }

    /**
     * True when a next level exists, is allowed, and at least 10 actions have been counted since
     * the last setPick.
     */
    public final boolean canAdvanceRoute() {
        int route = getObjRank(0);

        int slot;
        if ((slot = getObjTier(0)) < countEntries(route) - 1 && isAllowed(route, slot + 1) && actionCounter >= 10) {
            return true;
        }

        return false;
    }

    /**
     * For an object whose type is not 68, returns the route whose groupC type matches, or -1. With
     * no object or type 68, returns the suggestion between minutes 450 and 1110 when it differs
     * from the current route.
     */
    public final int pickSlotFor(Unit object) {
        byte current = objRank[0];

        int result = -1;
        if (object != null && object.typeId != 68) {
            result = GameUtil.indexOfShort(object.typeId, groupC);
        } else {
            int now;
            if ((now = getMinuteOfDay()) >= 450 && now <= 1110 && randomPick != current) {
                result = randomPick;
            }
        }

        return result;
    }

    /**
     * visitCounts stores the last level, so the result is one less, floored at 0; -1 means no
     * route.
     */
    public final int visitsOf(int index) {
        if (index == -1) {
            return 0;
        }

        return Math.max(visitCounts[index] - 1, 0);
    }

    /**
     * True when today's weekday bit is in the current level's work-day mask.
     */
    public final boolean isSpecialReady() {
        if (objRank[0] == -1) {
            return false;
        }

        int mask = TYPE_MASKS[dayOf(minuteOfDay)];

        if ((groupSetC[objRank[0]][objTier[0]] & mask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Tests a minute of the day against a window that may wrap past midnight. Bounds are taken mod
     * 1440 after adding 1440, so -120 becomes 1320, and both ends count as inside. Example: a
     * window of 1320 to 120 holds 60 and 1400 but not 600. Equal bounds fall in the wrapping
     * branch and accept every minute.
     */
    public final boolean inTimeRange(int time, int start, int end) {
        int startNorm = (start + 1440) % 1440;
        int endNorm = (end + 1440) % 1440;

        if (startNorm < endNorm) {
            if (time >= startNorm && time <= endNorm) {
                return true;
            }

            return false;
        }

        if (time < startNorm && time > endNorm) {
            return false;
        }

        return true;
    }

    public final int statusOf(int index) {
        return statusFor(index, minuteOfDay);
    }

    /**
     * Returns flags for index at time: 1 within 30 minutes before the shift start, 2 in the first
     * hour, 4 until the shift end and 8 off shift, plus 0x10 inside the window. With a route the
     * window runs from 660 to 60 minutes before the start; without one it runs from durationOf -
     * 600 to durationOf. Example: with start 540 and end 1020, minute 515 gives 1, 560 gives 2,
     * 700 gives 4 and 1030 gives 8, while 100 gives 8 | 0x10 because the window is 1320 to 480.
     */
    public final int statusFor(int index, int time) {
        int day = dayOf(time);
        int minute = minuteOf(time);

        int endValue;
        int startValue = (endValue = durationOf(index)) - 600;
        int flags;
        byte routeKey;
        if ((routeKey = objRank[index]) == -1) {
            flags = 8;
        } else {
            byte slotKey = objTier[index];
            short baseTime = groupSetD[routeKey][slotKey];
            // For index 0, a route taken today stays off shift for the rest of that weekday. On
            // any other day the block is cleared, so this read also changes lastDayBlock.
            if (index == 0 && day == lastDayBlock) {
                flags = 8;
            } else {
                if (index == 0) {
                    lastDayBlock = -1;
                }

                int mask = TYPE_MASKS[day];

                if ((groupSetC[routeKey][slotKey] & mask) != 0) {
                    short endTime = groupSetE[routeKey][slotKey];
                    if (minute < baseTime - 30) {
                        flags = 8;
                    } else if (minute < baseTime) {
                        flags = 1;
                    } else if (minute < baseTime + 60) {
                        flags = 2;
                    } else if (minute < endTime) {
                        flags = 4;
                    } else {
                        flags = 8;
                    }
                } else {
                    flags = 8;
                }
            }

            startValue = baseTime - 660;
            endValue = baseTime - 60;
        }

        if (inTimeRange(minute, startValue, endValue)) {
            flags |= 0x10;
        }

        return flags;
    }

    /**
     * Finds the next shift start. It scans seven weekdays from today for one in the work-day mask,
     * skipping the blocked day for index 0 and skipping today once its start has passed, then adds
     * whole days to today's start; the base day comes from minuteOfDay, not from time. Example: on
     * weekday 2 with only weekday 4 allowed and start 540, the result is today's first minute +
     * 540 + 2 * 1440. With no match the scan ends six days ahead.
     */
    public final int nextTimeFor(int index, int time) {
        int route = getObjRank(index);
        int slot = getObjTier(index);
        int dayMask = getWorkDays(route, slot);
        int offset = getShiftStart(route, slot);
        int minute = minuteOf(time);
        int day;
        int targetDay = day = dayOf(time);

        for (int k = 0; k < 7; k++) {
            targetDay = (day + k) % 7;
            if ((dayMask & TYPE_MASKS[targetDay]) == 0) {
                continue;
            }

            if (index != 0 || targetDay != lastDayBlock) {
                if (targetDay != day || minute < offset) {
                    break;
                }
            }
        }

        int result = dayStart(minuteOfDay) + offset;
        if (targetDay != day) {
            result += (targetDay - day + 7) % 7 * 1440;
        }

        return result;
    }

    /**
     * True only when the object's type equals groupC of the route held by index; a null object or
     * no route gives false.
     */
    private boolean matchesType(Unit object, int index) {
        byte routeKey;
        if ((routeKey = objRank[index]) == -1) {
            return false;
        }

        if (object != null) {
            int typeKey = groupValueOf(routeKey);
            if (object.typeId == typeKey) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * A null object skips the type test. Otherwise the route must match. In either case the status
     * must be within 30 minutes before the start or in the first hour.
     */
    public final boolean canUse(Unit object, int index) {
        if (object != null && !matchesType(object, index)) {
            return false;
        }

        if ((statusOf(index) & 0x3) != 0) {
            return true;
        }

        return false;
    }

    public final int countEntries(int index) {
        return groupSetA[index].length;
    }

    public final int groupIdOf(int index) {
        if (index == -1) {
            return 566;
        }

        return groupA[index];
    }

    public final int groupKindOf(int index) {
        return groupB[index];
    }

    public final int groupValueOf(int index) {
        return groupC[index];
    }

    public final int groupFlagOf(int index) {
        return groupD[index];
    }

    /**
     * Uses groupE below 50 percent progress and groupF from 50 on, for the current route.
     */
    public final int currentCapacity() {
        byte current = objRank[0];
        if (GameController.progressPercent() < 50) {
            return groupE[current];
        }

        return groupF[current];
    }

    public final int groupLimitOf(int index) {
        return groupG[index];
    }

    public final int getPayShown(int index, int sub) {
        return groupSetA[index][sub];
    }

    public final int getPayPerShift(int index, int sub) {
        return groupSetB[index][sub];
    }

    public final int getWorkDays(int index, int sub) {
        return groupSetC[index][sub];
    }

    public final int getShiftStart(int index, int sub) {
        return groupSetD[index][sub];
    }

    public final int getShiftEnd(int index, int sub) {
        return groupSetE[index][sub];
    }

    public final byte[] getPromotionNeeds(int index, int sub) {
        return groupSetF[index][sub];
    }

    public final void setActiveIndex(int value) {
        activeIndex = (byte) value;
    }

    public final int getItemCount() {
        return itemA.length;
    }

    public final short getAspirationName(int index) {
        if (index == -1) {
            index = 0;
        }

        return itemA[index];
    }

    public final short getAspirationText(int index) {
        return itemB[index];
    }

    /**
     * With no active row, row 0's reward is returned.
     */
    public final int getAspirationReward() {
        if (activeIndex == -1) {
            return itemC[0];
        }

        return itemC[activeIndex];
    }

    /**
     * Goal mask of the active row, or 0 when none is active. raiseEvent and releaseAll select
     * goals with it.
     */
    public final int getAspirationGoals() {
        if (activeIndex == -1) {
            return 0;
        }

        return itemD[activeIndex];
    }

    public final int findItemSlot() {
        return GameUtil.countMatching(getAspirationGoals(), tagB);
    }

    public final int findItemOffset(int value) {
        return GameUtil.findMatching(value, tagB, getAspirationGoals());
    }

    /**
     * Maps activeIndex 1 to 5 onto bits 29 down to 25, and any other value, -1 and 0 included,
     * onto bit 24. Trigger rows that use bits 24 to 29 are offered only when their bits include
     * this one.
     */
    private int getFlagMask() {
        switch (activeIndex) {
            case 1:
                return 0x20000000;
            case 2:
                return 0x10000000;
            case 3:
                return 0x8000000;
            case 4:
                return 0x4000000;
            case 5:
                return 0x2000000;
        }

        return 0x1000000;
    }

    /**
     * True once every selected goal is reached and busy is clear.
     */
    public final boolean isDone() {
        if (fullFlag && !busy) {
            return true;
        }

        return false;
    }

    /**
     * cooldownTimer starts at 115000, so the first notice comes after 5000 more units, five clock
     * minutes, where later ones need 120000. Every lastActionTimes slot starts at the current
     * minute, so day codes come due three days after a reset; this relies on resetClock having set
     * minuteOfDay first.
     */
    private void resetTimers() {
        pendingSlot = -1;
        cooldownTimer = 115000;
        if (slotOwners == null) {
            slotOwners = new byte[4];
            lastActionTimes = new int[dayCodes.length];
            windowTimes = new int[10];
            otherTimes = new int[10];
        }

        GameUtil.fillBytes(slotOwners, -1);
        usedBits = 0;
        fullFlag = false;
        busy = false;
        GameUtil.fillInts(lastActionTimes, minuteOfDay);
        GameUtil.fillInts(windowTimes, -1);
        GameUtil.fillInts(otherTimes, -1);
        menuBits = 0;
    }

    /**
     * A pending notice expires after more than 240000 units; with none pending, a new one is drawn
     * after more than 120000. Both reset the timer, and a -1 from pickTarget still calls
     * World.onNoticeShown.
     */
    private void updateCooldowns(int amount) {
        cooldownTimer += amount;

        if (pendingSlot != -1) {
            if (cooldownTimer > 240000) {
                World.onNoticeExpired(pendingSlot);
                pendingSlot = -1;
                cooldownTimer = 0;
            }
        } else {
            if (cooldownTimer > 120000) {
                pendingSlot = (byte) pickTarget();
                cooldownTimer = 0;
                World.onNoticeShown();
            }
        }

        int time = minuteOfDay;
        // Each day code whose slot is not paused at -1 and is more than 4320 minutes (three days)
        // old is restamped and raised as an event.
        for (int k = 0; k < lastActionTimes.length; k++) {
            int last;
            if ((last = lastActionTimes[k]) != -1 && time - last > 4320) {
                lastActionTimes[k] = time;
                raiseEvent(dayCodes[k]);
            }
        }
    }

    /**
     * Tries as many random goals as there are tags, repeats possible, and takes the first that
     * passes every filter: not flag 1 while unlocked, not already owned, no flag 4, condition met,
     * and not unlocked while progress is under 70. Returns -1 when every draw fails. A found goal
     * that is also a day code restamps that code unless paused, and gets its pending bit.
     */
    private int pickTarget() {
        int length = tagB.length;

        int chosen = -1;
        for (int k = 0; k < length; k++) {
            int candidate = GameController.randomRange(0, length - 1);
            if ((tagB[candidate] & 0x1) != 0 && GameController.isUnlocked(candidate)) {
                continue;
            }

            if (findOwnerSlot(candidate) != -1) {
                continue;
            }

            if ((tagB[candidate] & 0x4) != 0) {
                continue;
            }

            if (!checkCondition(candidate)) {
                continue;
            }

            if (GameController.isUnlocked(candidate) && GameController.progressPercent() < 70) {
                continue;
            }

            chosen = candidate;
            break;
        }

        int slot;
        if ((slot = GameUtil.indexOfByte(chosen, dayCodes)) != -1 && lastActionTimes[slot] != -1) {
            lastActionTimes[slot] = minuteOfDay;
        }

        if (chosen != -1) {
            GameController.setPendingBit(chosen);
        }

        return chosen;
    }

    /**
     * Moves the pending notice into the first free owner slot and restarts the cooldown. With no
     * free slot or no pending notice, nothing changes.
     */
    public final void releaseCurrent() {
        int owner;
        if ((owner = findOwnerSlot(-1)) != -1 && pendingSlot != -1) {
            slotOwners[owner] = pendingSlot;
            pendingSlot = -1;
            cooldownTimer = 0;
            World.onNoticeAccepted(owner);
        }
    }

    public final boolean hasFreeOwner() {
        if (GameUtil.indexOfByte(-1, slotOwners) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Whether a goal can be offered now. Kinds 4, 5, 6 and 7 need a unit with object flag 8, 16,
     * 32 or 64 whose state lacks kind flag 0x10; kind 18 needs a flag-64 unit whose state lacks
     * kind flag 8. Kind 13 needs a pending stats entry, 29 an offer, and 34 to 38 the current
     * route 4, 3, 0, 1 or 2. Any other kind passes.
     */
    private boolean checkCondition(int kind) {
        switch (kind) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 18:
                int flagA = kind == 18 ? 8 : 16;

                int typeMask = kind == 4 ? 8 : kind == 5 ? 16 : kind == 6 ? 32 : 64;

                for (int unit = 1; unit < objectCount; unit++) {
                    if (hasObjFlag(unit, typeMask) && (getKindFlags(unitState[unit]) & flagA) == 0) {
                        return true;
                    }
                }

                return false;

            case 13:
                if (GameController.stats.pendingCount() > 0) {
                    return true;
                }

                return false;

            case 29:
                return GameController.stats.hasOffer();
            case 34:
                if (objRank[0] == 4) {
                    return true;
                }

                return false;
            case 35:
                if (objRank[0] == 3) {
                    return true;
                }

                return false;
            case 36:
                if (objRank[0] == 0) {
                    return true;
                }

                return false;
            case 37:
                if (objRank[0] == 1) {
                    return true;
                }

                return false;
            case 38:
                if (objRank[0] == 2) {
                    return true;
                }

                return false;
        }

        return true;
    }

    /**
     * Passing -1 finds a free slot.
     */
    public final int findOwnerSlot(int kind) {
        return GameUtil.indexOfByte(kind, slotOwners);
    }

    public final int getOwner(int index) {
        return slotOwners[index];
    }

    /**
     * Out-of-range indices, including -1, give 522.
     */
    public final int getBandCode(int index) {
        if (index >= 0 && index < tagA.length) {
            return tagA[index];
        }

        return 522;
    }

    public final int getBandCount() {
        return tagA.length;
    }

    public final int getFlagAt(int index) {
        return tagB[index];
    }

    /**
     * Settles goal kind. An owner slot or the pending notice holding it is freed, and if kind is
     * among the tags the goal mask selects, its bit in usedBits is set. Bits are numbered by order
     * among the selected tags, not by tag index: with tags 3, 7 and 9 selected, raising 7 sets bit
     * 1. Any change is reported to GameController.complete and World.onGoalReached with the freed
     * owner slot, or -1.
     */
    public final void raiseEvent(int kind) {
        boolean changed = false;

        int slot;
        if ((slot = findOwnerSlot(kind)) != -1) {
            changed = true;
            slotOwners[slot] = -1;
        } else if (pendingSlot == kind) {
            changed = true;
            pendingSlot = -1;
            cooldownTimer = 0;
        }

        int bitIndex = 0;
        int doneCount = 0;
        int total = getBandCount();
        int mask = getAspirationGoals();
        for (int k = 0; k < total; k++) {
            if ((getFlagAt(k) & mask) == 0) {
                continue;
            }

            int bit = 1 << bitIndex;
            if (kind == k && (usedBits & bit) == 0) {
                usedBits |= bit;
                changed = true;
            }

            if ((usedBits & bit) != 0) {
                doneCount++;
            }

            bitIndex++;
        }

        if (changed) {
            GameController.complete(kind);
            World.onGoalReached(kind, slot);
        }

        // Once all selected goals are done, fullFlag is set. Unless the day has ended,
        // World.allGoalsDone also follows when every tag without flag 4 is unlocked.
        if (doneCount == bitIndex && bitIndex > 0) {
            fullFlag = true;
            if (!ended) {
                boolean all = true;
                for (int k = 0; k < getBandCount(); k++) {
                    if ((getFlagAt(k) & 0x4) == 0 && !GameController.isUnlocked(k)) {
                        all = false;
                        break;
                    }
                }

                if (all) {
                    World.allGoalsDone = true;
                }
            }
        }

        // Route goals 34 to 38 add 600 to deadlineA when they change something.
        if ((kind == 35 || kind == 37 || kind == 36 || kind == 38 || kind == 34) && changed) {
            advanceClock(600, false);
        }
    }

    /**
     * Keeps ten stamps from the last day: stamps older than 1440 minutes are cleared, and the
     * first free slot is stamped with now. Returns false when a slot was stamped and fewer than
     * ten are live; returns true when all ten were live or this stamp made the tenth. Example:
     * four live stamps gain a fifth and give false.
     */
    public final boolean isWindowFree() {
        int[] window = windowTimes;
        int time = minuteOfDay;

        int count = 0;
        int freeIndex = -1;
        for (int k = 0; k < 10; k++) {
            int stamp = window[k];
            if (time - stamp > 1440) {
                window[k] = -1;
                stamp = -1;
            }

            if (stamp == -1 && freeIndex == -1) {
                freeIndex = k;
                window[k] = time;
                stamp = time;
            }

            if (stamp != -1) {
                count++;
            }
        }

        if (freeIndex != -1 && count < 10) {
            int slot;
            // While activeIndex is 2, each distinct GameUtil.currentTarget fills one of ten
            // otherTimes slots, and filling the last raises event 53.
            if (activeIndex == 2 && (slot = GameUtil.indexOfInt(-1, otherTimes)) != -1
                    && GameUtil.indexOfInt(GameUtil.currentTarget, otherTimes) == -1) {
                otherTimes[slot] = GameUtil.currentTarget;
                if (GameUtil.indexOfInt(-1, otherTimes) == -1) {
                    raiseEvent(53);
                }
            }

            return false;
        }

        return true;
    }

    public final boolean isBitSet(int bit) {
        if ((usedBits & 1 << bit) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Uses the position from stats.menuIndex as a bit of menuBits; items without a position are
     * never marked.
     */
    public final boolean hasProgressFor(int index) {
        int bit;
        if ((bit = GameController.stats.menuIndex(index)) == -1) {
            return false;
        }

        if ((menuBits & 1 << bit) != 0) {
            return true;
        }

        return false;
    }

    public final void setProgressFor(int index) {
        int bit;
        if ((bit = GameController.stats.menuIndex(index)) != -1) {
            menuBits |= 1 << bit;
        }
    }

    public final short getRouteA(int index) {
        return routeA[index];
    }

    public final short getRouteCost(int index) {
        return routeCost[index];
    }

    public final short getRouteTime(int index) {
        return routeTime[index];
    }

    public final int getBaseValue(int index) {
        return baseValues[index];
    }

    /**
     * Allocated once to entryCount. Base and start values are copied from the route tables,
     * offsets are cleared and end factors set to 65536.
     */
    private void resetBase() {
        if (baseValues == null) {
            baseValues = new int[entryCount];
            valuesStart = new int[entryCount];
            valuesOffset = new int[entryCount];
            valuesEnd = new int[entryCount];
        }

        System.arraycopy(routeX, 0, baseValues, 0, entryCount);
        System.arraycopy(routeY, 0, valuesStart, 0, entryCount);
        GameUtil.fillInts(valuesOffset, 0);
        GameUtil.fillInts(valuesEnd, 65536);
        shiftCounter = 0;
    }

    /**
     * Every 500 accumulated units, half a clock minute, each base value moves by half of the
     * GameUtil.fixedMul product of its end factor and start value plus its offset; + binds tighter
     * than >>, so the shift applies to the sum. A large amount still takes only one step and keeps
     * the rest.
     */
    private void shiftValues(int amount) {
        shiftCounter += amount;
        if (shiftCounter > 500) {
            shiftCounter -= 500;
            int[] starts = valuesStart;
            int[] ends = valuesEnd;
            int[] offsets = valuesOffset;
            for (int k = 0; k < entryCount; k++) {
                adjustBase(k, GameUtil.fixedMul(ends[k], starts[k]) + offsets[k] >> 1);
            }
        }
    }

    /**
     * Adds delta, then clamps the result to 0 through 6553600.
     */
    public final void adjustBase(int index, int delta) {
        int[] base = baseValues;
        base[index] += delta;
        base[index] = GameUtil.clamp(base[index], 0, 6553600);
    }

    /**
     * Sets the value to percent of itself; percents outside 0 to 100 are ignored. The product fits
     * an int because values stay at or below 6553600. Example: 3276800 at 25 gives 819200.
     */
    public final void scaleBase(int index, int percent) {
        if (percent < 0 || percent > 100) {
            return;
        }

        baseValues[index] = baseValues[index] * percent / 100;
    }

    private void adjustUnlessActive(int index, int value, int region) {
        if (findSlotIndex(region) != -1) {
            return;
        }

        adjustBase(index, value);
    }

    public final void setValueOffset(int index, int value) {
        valuesOffset[index] = value;
    }

    /**
     * ORs the routeFlags of every entry whose base value is below its routeZ limit.
     */
    public final int collectFlags() {
        int flags = 0;

        int[] base = baseValues;
        short[] ids = routeFlags;
        int[] limits = routeZ;

        for (int k = 0; k < base.length; k++) {
            if (base[k] >= limits[k]) {
                continue;
            }

            flags |= ids[k];
        }

        return flags;
    }

    private void resetActive() {
        if (activeSlots == null) {
            activeSlots = new short[6];
            slotTimers = new int[6];
        }

        GameUtil.fillShorts(activeSlots, -1);
        GameUtil.fillInts(slotTimers, 0);
    }

    /**
     * Ages each active region while its flag 0x2 is set or its condition holds, and removes it
     * otherwise. A region that reaches regionLimit * 1000 units is replaced by its regionKind
     * follower, removed if its condition has lapsed, or, for regions 2, 5 and 10, runs its own
     * action, starts the rest countdown and ends the tick. The second pass activates the first
     * inactive region without flag 0x8 whose condition holds and also ends the tick, so at most
     * one region starts per tick.
     */
    private void tickRegions(int amount) {
        short[] active = activeSlots;
        int[] timers = slotTimers;

        byte[] flags = regionFlags;
        int[] limits = regionLimit;
        byte[] kinds = regionKind;

        for (int k = 0; k < 6; k++) {
            short slot;
            if ((slot = active[k]) == -1) {
                continue;
            }

            if ((flags[slot] & 0x2) != 0 || regionHolds(slot)) {
                int limit = limits[slot] * 1000;
                timers[k] += amount;
                // The timer stays pinned at the limit, so this branch runs again on each later
                // tick for as long as the region stays.
                if (timers[k] > limit) {
                    timers[k] = limit;
                    if (kinds[slot] != -1) {
                        replaceSlot(k, kinds[slot]);
                        continue;
                    }

                    if (!regionHolds(slot)) {
                        clearOwnerFor(slot);
                        continue;
                    }

                    switch (slot) {
                        case 2:
                            GameUtil.postText(-11, 692, GameController.currentSlotObject());
                            World.showPopup(-11);
                            startRest();
                            return;
                        case 5:
                            World.onExhausted();
                            startRest();
                            replaceSlot(k, 4);
                            return;
                        case 10:
                            adjustBase(2, 3276800);
                            clearOwnerFor(slot);
                            if (!World.isBlockingEvent()) {
                                if (!World.getSelfPlayer().isIdle()) {
                                    World.getSelfPlayer().stop();
                                }

                                World.getSelfPlayer().order(4, null, 0, 0);
                            }

                            startRest();
                            return;
                    }

                    continue;
                }

                continue;
            }

            clearOwnerFor(slot);
        }

        for (int k = 0; k < regionCount; k++) {
            int index = k;
            if ((regionFlags[index] & 0x8) != 0 || !regionHolds(index)) {
                continue;
            }

            // Region 3 is taken as region 6 when the self player's kind is 52 or region 6 is
            // already active; an active region 6 gets its timer restarted below instead.
            if (index == 3 && (World.getSelfPlayer().kind == 52 || findSlotIndex(6) != -1)) {
                index = 6;
            }

            int found;
            if ((found = findSlotIndex(index)) == -1) {
                assignOwnerFor(index);
                startRest();
                return;
            }

            if (index == 6) {
                slotTimers[found] = 0;
            }
        }
    }

    /**
     * Rebuilds tierValues from scratch: each active region adds its weights, shifted left 16 bits,
     * at the listed indices. Only indices 0 and 1 are clamped to ±6553600 before computeTier runs.
     */
    private void recomputeWeights() {
        int[] weights = tierValues;
        GameUtil.fillInts(weights, 0);
        for (int k = 0; k < 6; k++) {
            short slot;
            if ((slot = activeSlots[k]) == -1) {
                continue;
            }

            byte[] keys = regionSlots[slot];
            byte[] amounts = regionWeights[slot];
            int length = keys.length;
            for (int j = 0; j < length; j++) {
                weights[keys[j]] += amounts[j] << 16;
            }
        }

        for (int k = 0; k < 2; k++) {
            weights[k] = GameUtil.clamp(weights[k], -6553600, 6553600);
        }

        computeTier();
    }

    /**
     * Swaps the content of a region slot, restarts its timer and moves the self player's temporary
     * boost. It keeps valuesEnd at 65536 less the scores of all active regions by adding back the
     * old region's scores and subtracting the new one's. A new region removes the regions it
     * excludes (9 removes 8, 3 removes 6 and 7, 6 removes 3 and 7) through nested calls on their
     * slots, and may set World's move type; the tier is then recomputed.
     */
    private void replaceSlot(int index, int newSlot) {
        short oldSlot = activeSlots[index];
        activeSlots[index] = (short) newSlot;
        slotTimers[index] = 0;
        // The player carries the boosts while on stage; Unit2.setupUnit applies the active ones
        // when it comes back, so a mood may change while no player is on stage.
        Unit2 self = World.getSelfPlayer();
        if (self != null) {
            self.clearTemporaryBoost(oldSlot);
            self.setTemporaryBoost(newSlot);
        }

        byte[][] regionKeys = regionOrder;
        int[][] regionAmounts = regionScores;
        int[] ends = valuesEnd;

        if (oldSlot != -1) {
            for (int k = 0; k < regionKeys[oldSlot].length; k++) {
                ends[regionKeys[oldSlot][k]] += regionAmounts[oldSlot][k];
            }
        }

        if (newSlot != -1) {
            for (int k = 0; k < regionKeys[newSlot].length; k++) {
                ends[regionKeys[newSlot][k]] -= regionAmounts[newSlot][k];
            }

            if (newSlot == 9) {
                clearOwnerFor(8);
            } else if (newSlot == 3) {
                clearOwnerFor(6);
                clearOwnerFor(7);
            } else if (newSlot == 6) {
                clearOwnerFor(3);
                clearOwnerFor(7);
            }

            if (newSlot == 2) {
                World.selectWithWait(691, 366);
            } else if (newSlot == 1) {
                World.setMoveType((byte) 11);
            } else if (newSlot == 4) {
                World.setMoveType((byte) 12);
            } else if (newSlot == 5) {
                World.setMoveType((byte) 13);
            } else if (newSlot == 10) {
                World.setMoveType((byte) 14);
            } else if (newSlot == 9) {
                World.setMoveType((byte) 15);
            } else if (newSlot == 11) {
                World.setMoveType((byte) 16);
            }
        }

        recomputeWeights();
    }

    /**
     * Puts the region into the first empty slot of six; with none free, nothing is activated. A
     * region with a regionTier index pauses that day code by setting its lastActionTimes entry to
     * -1, which updateCooldowns skips.
     */
    private void assignOwnerFor(int slot) {
        byte owner;
        if ((owner = regionTier[slot]) != -1) {
            lastActionTimes[owner] = -1;
        }

        int index;
        if ((index = GameUtil.indexOfShort(-1, activeSlots)) != -1) {
            replaceSlot(index, slot);
        }
    }

    /**
     * Restamps the region's day code with now, restarting its three-day wait, and empties the slot
     * holding the region, if any.
     */
    private void clearOwnerFor(int slot) {
        byte owner;
        if ((owner = regionTier[slot]) != -1) {
            lastActionTimes[owner] = minuteOfDay;
        }

        int index;
        if ((index = GameUtil.indexOfShort(slot, activeSlots)) != -1) {
            replaceSlot(index, -1);
        }
    }

    /**
     * A region is blocked while the region named by its regionKind is active. Otherwise a region
     * with no thresholds always holds, and one with thresholds holds when any single threshold is
     * met. Example: a threshold of 3276800 holds once its base value exceeds 3276800, and -655360
     * holds while the base value is below 655360.
     */
    private boolean regionHolds(int slot) {
        byte owner;
        if ((owner = regionKind[slot]) != -1 && findSlotIndex(owner) != -1) {
            return false;
        }

        int[] base = baseValues;
        byte[] keys = regionTypes[slot];
        int[] amounts = regionValues[slot];
        int length;
        if ((length = keys.length) == 0) {
            return true;
        }

        // positive thresholds are upper bounds, negative ones lower bounds
        for (int k = 0; k < length; k++) {
            byte key = keys[k];
            int amount = amounts[k];
            int value = base[key];
            if (amount > 0 && value > amount) {
                return true;
            }

            if (amount < 0 && value < -amount) {
                return true;
            }
        }

        return false;
    }

    public final int findSlotIndex(int kind) {
        short[] active = activeSlots;
        for (int k = 0; k < 6; k++) {
            if (active[k] == kind) {
                return k;
            }
        }

        return -1;
    }

    public final int getActiveSlot(int index) {
        return activeSlots[index];
    }

    public final int getRegionId(int index) {
        return regionId[index];
    }

    public final int getRegionFlags(int index) {
        return regionFlags[index];
    }

    public final int getTierBase() {
        return 17;
    }

    public final short getRuleIdAt(int index) {
        return ruleId[index];
    }

    /**
     * Fills all four values with 1638400 and computes the tier; recomputeWeights later rebuilds
     * them from the active regions.
     */
    private void resetTierValues() {
        if (tierValues == null) {
            tierValues = new int[4];
        }

        GameUtil.fillInts(tierValues, 1638400);
        computeTier();
    }

    /**
     * Chooses one of 12 tiers from the lowest and highest of the four values. A lowest value under
     * -655360 selects a low tier by its index (5, 7, 9 or 11 below -3276800, otherwise 4, 6, 8 or
     * 10) and sets levelValue to it. Otherwise a highest value over 655360 selects 0 above
     * 4915200, 1 above 2621440, or else 2; with neither, the tier is 3. Ties for lowest keep the
     * first index. Example: {-4000000, 0, 0, 0} gives tier 5.
     */
    private void computeTier() {
        int[] values = tierValues;
        int max = Integer.MIN_VALUE;
        int minIndex = -1;

        int min = Integer.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            if (values[k] > max) {
                max = values[k];
            }

            if (values[k] < min) {
                minIndex = k;
                min = values[k];
            }
        }

        int tier = 3;
        int value = max;
        if (min < -655360) {
            if (min < -3276800) {
                switch (minIndex) {
                    case 1:
                        tier = 7;
                        break;
                    case 2:
                        tier = 9;
                        break;
                    case 3:
                        tier = 11;
                        break;
                    default:
                        tier = 5;
                        break;
                }
            } else {
                switch (minIndex) {
                    case 1:
                        tier = 6;
                        break;
                    case 2:
                        tier = 8;
                        break;
                    case 3:
                        tier = 10;
                        break;
                    default:
                        tier = 4;
                        break;
                }
            }

            value = min;
        } else if (max > 655360) {
            if (max > 4915200) {
                tier = 0;
            } else if (max > 2621440) {
                tier = 1;
            } else {
                tier = 2;
            }

            value = max;
        }

        tierIndex = tier;
        levelValue = value;
    }

    public final int tierIcon() {
        return TIER_ICONS[tierIndex];
    }

    /**
     * Allocates per-unit rows once, from index 1: offsets sized by ruleCount, energy by
     * pendingItems, a ten-entry history, and counters by the unit's id list. Each reset clears
     * state, flags, offsets, history and counters; energy rows are zeroed in resetRound.
     */
    private void initUnitStates() {
        int count = objectCount;
        if (unitState == null) {
            byte[] states = new byte[count];
            short[] flags = new short[count];
            int[][] offsets = new int[count][];
            int[][] energy = new int[count][];
            short[][] history = new short[count][];
            byte[][] unitCounts = new byte[count][];
            for (int k = 1; k < count; k++) {
                offsets[k] = new int[ruleCount];
                energy[k] = new int[pendingItems.length];
                history[k] = new short[10];
                unitCounts[k] = new byte[objIdsA[k].length];
            }

            unitState = states;
            unitFlags = flags;
            unitOffsets = offsets;
            unitEnergy = energy;
            unitHistory = history;
            this.unitCounts = unitCounts;
        }

        for (int k = 1; k < count; k++) {
            unitState[k] = 0;
            unitFlags[k] = 0;
            GameUtil.fillInts(unitOffsets[k], 0);
            GameUtil.fillShorts(unitHistory[k], -1);
            GameUtil.fillBytes(unitCounts[k], 0);
        }

        tickMark = 0;
        focusIndex = -1;
        focusTimer = 0;
    }

    /**
     * Runs each tick. Focus ages by World.getLastInput and lapses at 10000, and each unit tries a
     * state change from its offsets. When tickMark passes 3000 it wraps to 0, and on that tick
     * every unit loses 327680 from each energy, with a message when the focused unit's dominant
     * axis changes.
     */
    private void updateUnits(int amount) {
        if (focusTimer < 10000) {
            focusTimer += World.getLastInput();
            if (focusTimer >= 10000) {
                focusIndex = -1;
            }
        }

        tickMark += amount;

        if (tickMark > 3000) {
            tickMark = 0;
        }

        int count = objectCount;
        for (int unit = 1; unit < count; unit++) {
            tryStateByOffsets(unit);
            if (tickMark != 0) {
                continue;
            }

            int before = getDominantIndex(unit);
            decayEnergy(unit, 327680);
            int after = getDominantIndex(unit);
            if (focusIndex == unit && focusTimer < 10000 && before != after) {
                GameUtil.postArg(-12, pendingItems[after], getObjIcon(unit));
                World.showMessage(-12, -1);
            }
        }
    }

    public final void setFocus(int index) {
        focusIndex = index;
        focusTimer = 0;
    }

    public final boolean isFocusActive() {
        if (focusTimer < 10000) {
            return true;
        }

        return false;
    }

    /**
     * Lowers every axis by amount, never below 0.
     */
    private void decayEnergy(int unit, int amount) {
        int[] energy = unitEnergy[unit];
        for (int k = 0; k < energy.length; k++) {
            energy[k] -= amount;
            if (energy[k] < 0) {
                energy[k] = 0;
            }
        }
    }

    /**
     * Moves a unit out of state 0 into state 1, or into 2 when its first offset is negative; other
     * states are left alone.
     */
    private boolean tryIdleState(int unit) {
        if (unitState[unit] == 0) {
            int state = 1;
            if (unitOffsets[unit][0] < 0) {
                state = 2;
            }

            setUnitState(unit, state);
            return true;
        }

        return false;
    }

    /**
     * Adds whole-unit steps in 16.16 fixed point, then clamps x to ±1966080 and y to -327680
     * through 1966080, that is ±30 and -5 to 30 whole units. Example: dx of 2 adds 131072.
     */
    public final void shiftOffset(int unit, int dx, int dy) {
        int[] offsets;
        int x = (offsets = unitOffsets[unit])[0] + (dx << 16);
        int y = offsets[1] + (dy << 16);
        offsets[0] = GameUtil.clamp(x, -1966080, 1966080);
        offsets[1] = GameUtil.clamp(y, -327680, 1966080);
    }

    /**
     * Checks the transition rules of the unit's current state in order and takes the first that
     * fires. A positive limit fires when its axis offset reaches limit << 16, a negative limit
     * when the offset is at or below it, and a zero limit whenever the offset is not negative. A
     * target of 1 becomes 2 while the x offset is negative. Example: a limit of 10 fires at an
     * offset of 655360 or more.
     */
    private boolean tryStateByOffsets(int unit) {
        byte current = unitState[unit];
        int[] offsets = unitOffsets[unit];

        byte[] kinds = actionBytesA[current];
        byte[] axes = actionBytesB[current];
        short[] limits = actionValues[current];

        int length = kinds.length;
        for (int k = 0; k < length; k++) {
            boolean ok = true;

            byte axis = axes[k];
            short limit = limits[k];
            int value = offsets[axis];

            boolean negative = limit < 0;
            int threshold = limit << 16;

            if (negative && value > threshold || !negative && value < threshold) {
                ok = false;
            }

            if (ok) {
                byte next;
                if ((next = kinds[k]) == 1 && offsets[0] < 0) {
                    next = 2;
                }

                setUnitState(unit, next);
                return true;
            }
        }

        return false;
    }

    /**
     * For each of object flags 8, 16, 32 and 64, counts units whose state has kind flag 0x10; a
     * unit with several of these flags counts under each.
     */
    public final int[] countCandidates() {
        int[] masks;
        int[] counts = new int[(masks = new int[]{8, 16, 32, 64}).length];
        for (int unit = 1; unit < objectCount; unit++) {
            for (int k = 0; k < counts.length; k++) {
                if (hasObjFlag(unit, masks[k])) {
                    if ((actionKind[unitState[unit]] & 0x10) == 0) {
                        continue;
                    }

                    counts[k]++;
                }
            }
        }

        return counts;
    }

    /**
     * Sets a state, clears the unit's offsets and raises the goals the change completes. Entering
     * 12 with any of flags 0x78 raises 42. Entering kind flag 0x10 raises 4 to 7, chosen by the
     * first of flags 8, 16, 32 and 64, plus 40 when activeIndex is 0 and each of those flags has a
     * unit in kind 0x10. A move from 6 to 7 with ten units in 7 raises 49, entering kind 0x8
     * raises 18, and entering kind 0x4 with flag 32 raises 54.
     */
    private void setUnitState(int unit, int state) {
        byte[] states;
        byte previous = (states = unitState)[unit];
        states[unit] = (byte) state;
        GameUtil.fillInts(unitOffsets[unit], 0);

        if (state == 12) {
            if (hasObjFlag(unit, 0x78)) {
                raiseEvent(42);
            }
        }

        if ((getKindFlags(previous) & 0x10) == 0 && (getKindFlags(state) & 0x10) != 0) {
            if (hasObjFlag(unit, 8)) {
                raiseEvent(4);
            } else if (hasObjFlag(unit, 16)) {
                raiseEvent(5);
            } else if (hasObjFlag(unit, 32)) {
                raiseEvent(6);
            } else if (hasObjFlag(unit, 64)) {
                raiseEvent(7);
            }

            if (activeIndex == 0) {
                int[] masks;
                boolean[] seen = new boolean[(masks = new int[]{8, 16, 32, 64}).length];

                for (int other = 1; other < objectCount; other++) {
                    for (int k = 0; k < seen.length; k++) {
                        if (!seen[k] && hasObjFlag(other, masks[k]) && (actionKind[states[other]] & 0x10) != 0) {
                            seen[k] = true;
                            break;
                        }
                    }

                    if (seen[0] && seen[1] && seen[2] && seen[3]) {
                        raiseEvent(40);
                        break;
                    }
                }
            }
        }

        if (previous == 6 && state == 7) {
            int count = 0;
            for (int other = 1; other < objectCount; other++) {
                if (getUnitStateOf(other) == 7) {
                    count++;
                }
            }

            if (count >= 10) {
                raiseEvent(49);
            }
        }

        if ((getKindFlags(previous) & 0x8) == 0 && (getKindFlags(state) & 0x8) != 0) {
            raiseEvent(18);
        }

        if ((getKindFlags(previous) & 0x4) == 0 && (getKindFlags(state) & 0x4) != 0) {
            if (hasObjFlag(unit, 32)) {
                raiseEvent(54);
            }
        }

        // Across all units, 12 or more in kind flag 0x2 raise 45, and every unit in kind flag 0x1
        // raises 48; both are checked on every state change.
        int count2 = 0;
        boolean all = true;
        for (int k = 1; k < states.length; k++) {
            byte kind = states[k];

            boolean flag = (actionKind[kind] & 0x1) != 0;
            all = all && flag;

            if ((actionKind[kind] & 0x2) != 0) {
                count2++;
            }
        }

        if (count2 >= 12) {
            raiseEvent(45);
        }

        if (all) {
            raiseEvent(48);
        }

        // State 12 queues action 1 for the unit instead of showing the state's message.
        if (state == 12) {
            GameUtil.queueAction(1, -1, unit);
            return;
        }

        GameUtil.postArg(-11, actionCostB[state], objIcon[unit]);
        World.selectWithWait(-11, getActionCode(state));
    }

    /**
     * Handles trigger codes whose power has bit 0x8. Codes 88, 89, 99 and 98 move the unit to
     * states 11, 12, 13 and 14 and return true. Code 100 sets unit flag 2, which makes getObjGroup
     * return 0, and 101 clears it. Code 102 offers the next level of the current route, or shows
     * selection 535 for the unit when extra has 0x1000. Code 103 calls World.onSpecialAction.
     */
    private boolean handleSpecialCode(int unit, int code, int extra) {
        int event = -1;
        if (code == 88) {
            event = 11;
        } else if (code == 89) {
            event = 12;
        } else if (code == 99) {
            event = 13;
        } else if (code == 98) {
            event = 14;
        } else if (code == 100) {
            addUnitFlag(unit, 2);
            World.selectWithWait(671, 670);
        } else if (code == 101) {
            clearUnitFlag(unit, 2);
            World.selectWithWait(672, 667);
        } else if (code == 102) {
            if ((extra & 0x1000) != 0) {
                World.selectWithWait(535, getObjIcon(unit));
            } else {
                byte route = objRank[0];
                byte slotKey;
                if ((slotKey = objTier[0]) < groupSetC[route].length - 1) {
                    World.offerPromotion(route, slotKey + 1, false);
                }
            }
        } else if (code == 103) {
            World.onSpecialAction();
        }

        if (event != -1) {
            setUnitState(unit, event);
            return true;
        }

        return false;
    }

    /**
     * Resolves trigger slot between actor and other and writes flags, a first link and a second
     * link to out; links are -1 when absent. There are three cases: other is 0, both are non-zero,
     * or actor is 0 with other a unit. Only the last reads a trigger step for the unit, moves its
     * offsets and energy, may change its state and sets out[2].
     */
    public final void resolveAction(int[] out, int actor, int other, int slot) {
        int flagsOut = 0;
        short linkA = -1, linkB = -1;
        short extraCost = 0;
        boolean acted = false;

        int slotFlags = triggerFlags[slot];

        // With other 0, the actor and unit 0 both get unit flag 1, and an actor in state 0 leaves
        // it. Unless the slot has flag 0x80000, the result is 35 with link 11 for slot 19, and 19
        // with link 10 for any other slot.
        if (other == 0) {
            if ((slotFlags & 0x80000) == 0) {
                if (slot == 19) {
                    flagsOut = 35;
                    linkA = 11;
                } else {
                    flagsOut = 19;
                    linkA = 10;
                }
            }

            addUnitFlag(actor, 1);
            addUnitFlag(0, 1);
            if (tryIdleState(actor)) {
                acted = true;
            }
        } else if (actor != 0) {
            if ((slotFlags & 0x80000) == 0) {
                flagsOut = 20;
                linkA = 10;
            }
        } else {
            int index;
            // With no matching step, the first link stays -1 and the flags stay 0.
            if ((index = findTriggerIndex(other, slot)) != -1) {
                boolean mastered = false;

                byte extraKey;
                // A step with a second key bumps that key's counter; reaching 3 counts as mastered
                // and suppresses the dominant-change message below.
                if ((extraKey = triggerSlotB[slot][index]) != -1) {
                    mastered = bumpObjCounter(other, extraKey);
                }

                // History keeps the last ten slots, newest first, for hasSlotMatch to count.
                short[] history = unitHistory[other];
                for (int k = 9; k > 0; k--) {
                    history[k] = history[k - 1];
                }

                history[0] = (short) slot;

                if ((slotFlags & 0x10) != 0) {
                    clearUnitFlag(other, 1);
                } else {
                    addUnitFlag(other, 1);
                    addUnitFlag(0, 1);
                }

                linkA = triggerCost[slot][index];

                int gain;
                boolean go = true;
                Unit2 npc = World.findPlayerById(other);
                // A charging unit gets no offset or energy change from a step whose link is -1.
                if (linkA == -1 && npc != null && npc.isCharging()) {
                    go = false;
                }

                gain = 0;
                if (go) {
                    byte gainA = triggerGainA[slot][index];
                    byte gainB = triggerGainB[slot][index];
                    shiftOffset(other, gainA, gainB);
                    gain = gainA + gainB;
                    if (gainB > 0) {
                        flagsOut = 64;
                    }

                    int before = getDominantIndex(other);
                    byte axis = triggerAxisA[slot][index];
                    byte axisValue = triggerAxisB[slot][index];

                    // The step's axis gains axisValue << 16, capped at 13107200, and every other
                    // axis loses 655360, floored at 0. Example: an axisValue of 5 adds 327680.
                    int[] energy = unitEnergy[other];
                    for (int k = 0; k < energy.length; k++) {
                        if (k == axis) {
                            energy[axis] += axisValue << 16;
                            if (energy[axis] > 13107200) {
                                energy[axis] = 13107200;
                            }

                            continue;
                        }

                        energy[k] -= 655360;
                        if (energy[k] < 0) {
                            energy[k] = 0;
                        }
                    }

                    int after;
                    if ((after = getDominantIndex(other)) != before && !mastered) {
                        GameUtil.postArg(-12, pendingItems[after], getObjIcon(other));
                        World.showMessage(-12, -1);
                        // Dominant axes 1, 2 and 8 set unit flag 0x4000; axis 2 also sets 0x40 and
                        // axis 1 also sets 0x80.
                        if (after == 1 || after == 2 || after == 8) {
                            addUnitFlag(other, 0x4000);
                        }

                        if (after == 2) {
                            addUnitFlag(other, 0x40);
                        }

                        if (after == 1) {
                            addUnitFlag(other, 0x80);
                        }
                    }
                }

                // extraCost keeps the step's power for the event check at the end.
                if (((extraCost = triggerPower[slot][index]) & 0x8) != 0) {
                    if (handleSpecialCode(other, slot, extraCost)) {
                        acted = true;
                    }
                } else if (slot == 102) {
                    byte route = objRank[0];

                    byte slotKey;
                    if ((slotKey = objTier[0]) < groupSetC[route].length - 1) {
                        World.requestPromotion(route, slotKey + 1);
                    }
                }

                // An offset rule takes precedence; the idle move applies only when the slot lacks
                // flag 0x200000.
                if (tryStateByOffsets(other)) {
                    acted = true;
                } else if ((slotFlags & 0x200000) == 0 && tryIdleState(other)) {
                    acted = true;
                }

                if (acted) {
                    linkB = actionCostA[unitState[other]];
                }

                int gainCode;
                // With a state change the low bits are 3; otherwise they are 3 + gain clamped to
                // 0..6. A code below 3 then gets 0x20 and any other gets 0x10. Example: a gain of
                // -5 with no flag gives 0, then 0x20; gainA 1 and gainB 1 give 64 | 5 | 0x10 = 85.
                if (linkB != -1) {
                    gainCode = flagsOut | 0x3;
                } else {
                    gainCode = flagsOut | GameUtil.clamp(3 + gain, 0, 6);
                }

                if (gainCode < 3) {
                    flagsOut = gainCode | 0x20;
                } else {
                    flagsOut = gainCode | 0x10;
                }
            } else if ((slotFlags & 0x200000) != 0) {
                linkA = -1;
            } else {
                linkA = -1;
            }
        }

        // A link raises base 4 by 1310720 and focuses the non-zero side; when actor is 0, that
        // side is other.
        if (linkA != -1) {
            int target = -1;
            if (actor == 0) {
                target = other;
            } else if (other == 0) {
                target = actor;
            }

            if (target != -1) {
                adjustBase(4, 1310720);
                setFocus(target);
            }
        }

        // Steps with power bit 0x2000 try to link an event to the unit; a new link is accepted
        // only when no state change happened.
        if (actor == 0 && (extraCost & 0x2000) != 0) {
            assignEvent(other, slot, !acted);
        }

        out[0] = flagsOut;
        out[1] = linkA;
        out[2] = linkB;
    }

    public final int getActionCode(int index) {
        return actionId[index];
    }

    public final int getKindFlags(int index) {
        return actionKind[index];
    }

    public final int getUnitStateOf(int index) {
        return unitState[index];
    }

    /**
     * Writes (target state, ratio) pairs for the current state's rules whose offset and limit
     * share a sign, then -1, so out needs room for two entries per rule plus one. Offsets are cut
     * to whole units by an arithmetic shift that rounds down, so 0.9 gives 0 and is skipped, and
     * -0.5 gives -1. The ratio is GameUtil.fixedDiv of the whole offset over the limit, both
     * shifted left 16.
     */
    public final void fillUnitSlots(int unit, int[] out) {
        int state = getUnitStateOf(unit);

        int[] offsets = unitOffsets[unit];

        byte[] kinds = actionBytesA[state];
        byte[] axes = actionBytesB[state];
        short[] limits = actionValues[state];

        int count = 0;
        int length = kinds.length;
        for (int k = 0; k < length; k++) {
            byte axis = axes[k];
            short limit = limits[k];
            int value = offsets[axis] >> 16;
            if (limit <= 0 || value <= 0) {
                if (limit >= 0 || value >= 0) {
                    continue;
                }
            }

            out[count + 0] = kinds[k];
            out[count + 1] = GameUtil.fixedDiv(value << 16, limit << 16);
            count += 2;
        }

        out[count] = -1;
    }

    /**
     * Always true outside field mode. Inside it, true when a unit of the current mode's group is
     * in a state with kind flag 0x20, or when the mode is 0.
     */
    public final boolean checkGate() {
        if (!World.isFieldMode()) {
            return true;
        }

        int current = GameController.stats.mode;

        int count = objectCount;
        for (int unit = 1; unit < count; unit++) {
            if (getObjGroup(unit) != current) {
                continue;
            }

            if ((getKindFlags(getUnitStateOf(unit)) & 0x20) != 0) {
                return true;
            }
        }

        if (current == 0) {
            return true;
        }

        return false;
    }

    /**
     * Matches objGroup directly, so units with flag 2, which getObjGroup reports as group 0, keep
     * their table group here.
     */
    public final void setFlagByKind(int kind, int flag) {
        for (int unit = 1; unit < objectCount; unit++) {
            if (objGroup[unit] != kind) {
                continue;
            }

            unitFlags[unit] |= flag;
        }
    }

    public final void addUnitFlag(int unit, int flag) {
        unitFlags[unit] |= flag;
    }

    private void clearUnitFlag(int unit, int flag) {
        unitFlags[unit] &= ~flag;
    }

    public final boolean hasUnitFlag(int unit, int flag) {
        if ((unitFlags[unit] & flag) != 0) {
            return true;
        }

        return false;
    }

    public final int countIdleUnits() {
        return unitState.length - GameUtil.countBytes(0, unitState);
    }

    public final int countStateOf(int value) {
        return GameUtil.indexOfByteFrom(value, unitState, 0);
    }

    public final int getKindOrder(int index) {
        return triggerCosts[index];
    }

    public final int getBaseId(int index) {
        return triggerIds[index];
    }

    public final int getSlotFlags(int index) {
        return triggerFlags[index];
    }

    public final int getTriggerByteCount(int index) {
        return triggerBytes[index].length;
    }

    public final int getTriggerByte(int index, int sub) {
        return triggerBytes[index][sub];
    }

    /**
     * Objects with type flag 0x4000 are Unit2 units and get the per-unit trigger menu; all others
     * get the type menu.
     */
    public final void collectOptions(Unit object, short[] listA, short[] listB) {
        if (object.hasTypeFlag(0x4000)) {
            collectUnitOptions((Unit2) object, listA, listB);
            return;
        }

        collectTypeOptions(object, listA, listB);
    }

    /**
     * Lists the trigger rows flagged 0x1 that fit this unit, ids in listA and row indices in
     * listB, and focuses the unit. During a blocking event only row 172 is offered.
     */
    private void collectUnitOptions(Unit2 unit, short[] listA, short[] listB) {
        int total = dataCount;
        short[] ids = triggerIds;
        int[] flagsList = triggerFlags;
        int unitIndex = unit.slot;
        boolean engaged = unit.isCharging();
        setFocus(unitIndex);

        short target = objIcon[unitIndex];
        GameController.initList(listA, target);
        GameController.initList(listB, target);
        if (World.isBlockingEvent()) {
            GameController.appendItem(listA, ids[172]);
            GameController.appendItem(listB, 172);
            return;
        }

        for (int k = 0; k < total; k++) {
            if ((flagsList[k] & 0x1) == 0) {
                continue;
            }

            // Bit 0x4 marks rows for a charging unit, and its absence rows for a unit that is not
            // charging, so each row fits only one of the two.
            if ((flagsList[k] & 0x4) == 0 && engaged) {
                continue;
            }

            if ((flagsList[k] & 0x4) != 0 && !engaged) {
                continue;
            }

            if (ids[k] == 4) {
                continue;
            }

            boolean allowed = true;
            int flags;
            // Bits 0x8 and 0x10 require unit flag 1 to be clear or set. Any bit from 24 to 29 then
            // replaces that answer with the getFlagMask test.
            if (((flags = flagsList[k]) & 0x8) != 0) {
                allowed = !hasUnitFlag(unitIndex, 1);
            } else if ((flags & 0x10) != 0) {
                allowed = hasUnitFlag(unitIndex, 1);
            }

            if ((flags & 0x3f000000) != 0) {
                allowed = (flags & getFlagMask()) != 0;
            }

            if (allowed) {
                // A row with no matching step for this unit is never offered.
                allowed = findTriggerIndex(unitIndex, k) != -1;
            }

            if (allowed) {
                byte current = objRank[0];
                // 0x4000 limits the row to the current route's linked unit, and 0x8000 to units
                // whose own route equals the current one; both fail with no route.
                if ((flags & 0x4000) != 0) {
                    if (current != -1) {
                        allowed = groupFlagOf(current) == unitIndex;
                    } else {
                        allowed = false;
                    }
                }

                if (allowed && (flags & 0x8000) != 0) {
                    if (current != -1) {
                        allowed = getObjRank(unitIndex) == current;
                    } else {
                        allowed = false;
                    }
                }
            }

            if (allowed) {
                int area = GameController.stats.mode;
                int home = getObjGroup(unitIndex);
                // Both area bits together require unit flag 2. 0x10000 alone needs mode 0 and a
                // unit whose group is non-zero; 0x20000 alone needs a non-zero mode equal to the
                // unit's group.
                if ((flags & 0x30000) == 0x30000) {
                    allowed = hasUnitFlag(unitIndex, 2);
                } else if ((flags & 0x10000) != 0) {
                    allowed = area == 0 && home != 0;
                } else if ((flags & 0x20000) != 0) {
                    allowed = area != 0 && home == area;
                }
            }

            // 0x800000 rows need an event linked to this unit whose condition holds.
            if (allowed && (flags & 0x800000) != 0) {
                int eventIndex = findEventIndex(k);
                allowed = assignedTo[eventIndex] == unitIndex && isEventSatisfied(eventIndex);
            }

            if (allowed) {
                switch (k) {
                    case 88:
                        allowed = GameUtil.indexOfByte(12, unitState) == -1;
                        break;
                    case 97:
                        Unit player = World.getSelfPlayer();
                        // Row 97 needs a Manhattan distance of more than 2097152 from the self
                        // player.
                        allowed = Math.abs(unit.posX - player.posX) + Math.abs(unit.posY - player.posY) > 524288 << 2;
                        break;
                    case 100:
                        allowed = GameUtil.indexOfShortFlag(2, unitFlags) == -1;
                        break;
                    case 101:
                        allowed = unitState[unitIndex] != 12;
                        break;
                    case 102:
                        allowed = objTier[0] < groupSetC[objRank[0]].length - 1;
                        break;
                }
            }

            if (!allowed) {
                continue;
            }

            GameController.appendItem(listA, ids[k]);
            GameController.appendItem(listB, k);
        }
    }

    /**
     * Lists the trigger rows from stats.collectActions for the object's type that pass its status
     * and mode filters; rows with flag 0x1 belong to the unit menu and are skipped. Type flags
     * 0x2000000 and 0x4000000 put rows 126 and 121 ahead of the rest when status 256 or 512 is
     * set. An empty list gets entry 238 with code -4.
     */
    private void collectTypeOptions(Unit object, short[] listA, short[] listB) {
        Unit2 player = World.getSelfPlayer();
        short[] ids = triggerIds;
        int[] flagsList = triggerFlags;
        int label = object.getImageId();
        GameController.initList(listA, label);
        GameController.initList(listB, label);

        int kind = object.typeId;
        int actionCount = GameController.stats.collectActions(kind, candidates);
        int typeFlags;
        if ((typeFlags = GameController.stats.getTypeFlags(kind)) != 0) {
            if ((typeFlags & 0x2000000) != 0) {
                if (object.hasStatus(256)) {
                    GameController.appendItem(listA, ids[126]);
                    GameController.appendItem(listB, 126);
                }
            }

            if ((typeFlags & 0x4000000) != 0) {
                if (object.hasStatus(512)) {
                    GameController.appendItem(listA, ids[121]);
                    GameController.appendItem(listB, 121);
                }
            }
        }

        for (int k = 0; k < actionCount; k++) {
            short s;
            s = candidates[k];
            int flags;
            if (((flags = flagsList[s]) & 0x1) != 0) {
                continue;
            }

            // Row flag 0x20 requires status 64 and 0x40 forbids it; 0x200 and 0x400 forbid
            // statuses 256 and 512.
            if ((flags & 0x20) != 0) {
                if (!object.hasStatus(64)) {
                    continue;
                }
            }

            if ((flags & 0x40) != 0) {
                if (object.hasStatus(64)) {
                    continue;
                }
            }

            if ((flags & 0x80) != 0) {
                if (!object.isRunning()) {
                    continue;
                }
            }

            if ((flags & 0x100) != 0) {
                if (!object.isIdle()) {
                    continue;
                }
            }

            if ((flags & 0x200) != 0) {
                if (object.hasStatus(256)) {
                    continue;
                }
            }

            if ((flags & 0x400) != 0) {
                if (object.hasStatus(512)) {
                    continue;
                }
            }

            // 0x1000 needs the object to match the current route's type, 0x800 needs it not to
            // match, and 0x2000 needs a match while the shift is near its start.
            if ((flags & 0x1000) != 0) {
                if (!matchesType(object, 0)) {
                    continue;
                }
            }

            if ((flags & 0x2000) != 0) {
                if (!canUse(object, 0)) {
                    continue;
                }
            }

            if ((flags & 0x800) != 0) {
                if (matchesType(object, 0)) {
                    continue;
                }
            }

            if ((flags & 0x20000) != 0) {
                if (GameController.stats.mode != 0) {
                    continue;
                }
            }

            if ((flags & 0x10000) != 0) {
                if (GameController.stats.mode == 0) {
                    continue;
                }
            }

            // Rows 122 and 123 are offered only with flagN set and a negative markerValue; row 109
            // only without flagN.
            if (s == 122 || s == 123) {
                if (flagN && markerValue < 0) {
                } else {
                    continue;
                }
            }

            if (s == 109) {
                if (flagN) {
                    continue;
                }
            }

            if (s == 170) {
                if (!(GameController.getSubState() != 8 && World.isFieldMode())) {
                    continue;
                }
            }

            if (s == 171) {
                if (!World.canRest()) {
                    continue;
                }
            }

            if ((flags & 0x3f000000) != 0) {
                if ((flags & getFlagMask()) == 0) {
                    continue;
                }
            }

            if (s == 145) {
                if (object.hasStatus(0x4000)) {
                    continue;
                }
            }

            if (s == 146) {
                if (object.hasStatus(0x8000)) {
                    continue;
                }
            }

            // Row 165 is always offered while unit 0 has flag 1; otherwise only in mode 0 or a
            // character-type mode.
            if (s == 165) {
                if (hasUnitFlag(0, 1)) {
                } else {
                    if (GameController.stats.mode != 0 && !GameController.isCharacterType(GameController.stats.mode)) {
                        continue;
                    }
                }
            }

            // Row 168 needs unit 0 without flag 1, outside mode 0. Rows 167 and 168 are hidden in
            // character-type modes, and 167 also where the light at the self player's cell has bit
            // 0x10.
            if (s == 168) {
                boolean playerFlag = hasUnitFlag(0, 1);
                if (playerFlag || GameController.stats.mode == 0) {
                    continue;
                }
            }

            if (s == 167 || s == 168) {
                if (GameController.isCharacterType(GameController.stats.mode)) {
                    continue;
                }
            }

            if (s == 167) {
                int cellX = GameController.stats.decodeX(player.posX);
                int cellY = GameController.stats.decodeY(player.posY);
                if ((GameController.stats.lightAt(cellX, cellY) & 0x10) != 0) {
                    continue;
                }
            }

            GameController.appendItem(listA, ids[s]);
            GameController.appendItem(listB, s);
        }

        Unit current;
        // Type flag 0x1000 adds row 110 unless the self player already targets this object outside
        // World.mode 2.
        if ((typeFlags & 0x1000) != 0) {
            if ((current = player.target) == null || (current != null && !current.equals(object)) || World.mode == 2) {
                GameController.appendItem(listA, ids[110]);
                GameController.appendItem(listB, 110);
            }
        }

        if (listA[0] == 0) {
            GameController.appendItem(listA, 238);
            GameController.appendItem(listB, -4);
        }
    }

    /**
     * Reads source as a count at index 0, a title at 1 and trigger rows from index 5, and starts
     * listB with 4. Rows whose target is 4 are always listed directly, and each grouping target is
     * added once with code -2.
     */
    public final void collectSlotOptions(short[] listA, short[] listB, short[] source) {
        GameController.initList(listA, source[1]);
        GameController.initList(listB, 4);

        short[] ids = triggerIds;
        short[] targets = triggerTargets;
        short count = source[0];
        for (int k = 0; k < count; k++) {
            short entry = source[5 + k];
            short target;
            // entries sharing a target with at least one other entry are grouped under that target
            if ((target = targets[entry]) == 4 || countSlotsMatching(source, target) < 2) {
                GameController.appendItem(listA, ids[entry]);
                GameController.appendItem(listB, entry);
                continue;
            }

            if (!GameController.containsItem(listA, target)) {
                GameController.appendItem(listA, target);
                GameController.appendItem(listB, -2);
            }
        }
    }

    /**
     * Counts the source rows whose trigger target equals target, using the same source layout.
     */
    private int countSlotsMatching(short[] source, int target) {
        short[] targets = triggerTargets;
        int count = 0;
        short length = source[0];
        for (int k = 0; k < length; k++) {
            if (targets[source[k + 5]] != target) {
                continue;
            }

            count++;
        }

        return count;
    }

    /**
     * Lists only the source rows whose target equals value, with value heading both lists.
     */
    public final void collectBySlotValue(short[] listA, short[] listB, short[] source, int value) {
        GameController.initList(listA, value);
        GameController.initList(listB, value);

        short[] ids = triggerIds;
        short[] targets = triggerTargets;
        short count = source[0];
        for (int k = 0; k < count; k++) {
            short entry = source[5 + k];
            if (targets[entry] != value) {
                continue;
            }

            GameController.appendItem(listA, ids[entry]);
            GameController.appendItem(listB, entry);
        }
    }

    /**
     * Lists the icon of every non-idle unit outside the current mode's group, each paired with the
     * trigger index.
     */
    public final void collectOthers(short[] listA, short[] listB, int index) {
        short target = triggerIds[index];
        GameController.initList(listA, target);
        GameController.initList(listB, target);

        int current = GameController.stats.mode;
        for (int k = 1; k < objectCount; k++) {
            if (unitState[k] == 0) {
                continue;
            }

            if (getObjGroup(k) == current) {
                continue;
            }

            GameController.appendItem(listA, objIcon[k]);
            GameController.appendItem(listB, index);
        }
    }

    /**
     * Index of the largest positive energy, the earliest on ties; with every energy at 0 the
     * result is 3.
     */
    public final int getDominantIndex(int unit) {
        int[] energy;
        int length = (energy = unitEnergy[unit]).length;
        int best = 3;

        int bestValue = 0;
        for (int k = 0; k < length; k++) {
            if (energy[k] > bestValue) {
                bestValue = energy[k];
                best = k;
            }
        }

        return best;
    }

    /**
     * One bit per unit state 1 to 14, and 2 for state 0 or any other; findTriggerIndex tests it
     * against a step's parameter.
     */
    private int getStepMask(int kind) {
        switch (kind) {
            case 1:
                return 4;
            case 2:
                return 32;
            case 3:
                return 1024;
            case 4:
                return 2048;
            case 5:
                return 8;
            case 6:
                return 64;
            case 7:
                return 128;
            case 8:
                return 16;
            case 9:
                return 256;
            case 10:
                return 512;
            case 11:
                return 4096;
            case 12:
                return 8192;
            case 13:
                return 16384;
            case 14:
                return 32768;
        }

        return 2;
    }

    /**
     * True when at least need of the first count history entries equal value; count must not
     * exceed the history length of 10.
     */
    private boolean hasSlotMatch(int unit, int value, int need, int count) {
        short[] slots = unitHistory[unit];
        int found = 0;
        for (int k = 0; k < count; k++) {
            if (slots[k] != value) {
                continue;
            }

            if (++found >= need) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans the trigger's steps from last to first and returns the first the unit passes, so later
     * steps take priority; -1 when none passes. A step may require a dominant axis, an id in the
     * unit's list, a state bit in its parameter, repeated recent use, a progress level, a holding
     * region 4 or 1, and, for trigger 102, an allowed next level.
     */
    private int findTriggerIndex(int unit, int kind) {
        int dominant = getDominantIndex(unit);
        int stepMask = getStepMask(unitState[unit]);
        byte[] slotsA = triggerSlotA[kind];
        byte[] slotsB = triggerSlotB[kind];
        int[] params = triggerParams[kind];
        short[] powers = triggerPower[kind];

        for (int k = slotsA.length - 1; k >= 0; k--) {
            byte keyA;
            if ((keyA = slotsA[k]) != -1) {
                if (keyA != dominant) {
                    continue;
                }
            }

            byte keyB;
            if ((keyB = slotsB[k]) != -1) {
                if (findObjIndexFor(unit, keyB) == -1) {
                    continue;
                }
            }

            int param;
            if ((param = params[k]) != 0) {
                if ((param & stepMask) == 0) {
                    continue;
                }
            }

            short power = powers[k];
            // Power bit 0x1 needs 2 uses of this trigger in the last 4, 0x4 needs 6 in 10, and 0x2
            // alone needs 3 in 6; 0x1 wins over 0x4.
            if ((power & 0x7) != 0) {
                int need = 3;
                int span = 6;
                if ((power & 0x1) != 0) {
                    need = 2;
                    span = 4;
                } else if ((power & 0x4) != 0) {
                    need = 6;
                    span = 10;
                }

                if (!hasSlotMatch(unit, kind, need, span)) {
                    continue;
                }
            }

            // Bits 0x10 to 0x80 pick progress entry 0 to 3, and 0x100 alone picks entry 4. The
            // entry must reach level 1, or level 3 with bit 0x200.
            if ((power & 0x1f0) != 0) {
                int tier;
                if ((power & 0x10) != 0) {
                    tier = 0;
                } else if ((power & 0x20) != 0) {
                    tier = 1;
                } else if ((power & 0x40) != 0) {
                    tier = 2;
                } else if ((power & 0x80) != 0) {
                    tier = 3;
                } else {
                    tier = 4;
                }

                if (progress[tier] < ((power & 0x200) != 0 ? 196608 : 65536)) {
                    continue;
                }
            }

            // 0x800 needs region 4 to hold; 0x400 alone needs region 1.
            if ((power & 0xc00) != 0) {
                if ((power & 0x800) != 0) {
                    if (!regionHolds(4)) {
                        continue;
                    }
                } else {
                    if (!regionHolds(1)) {
                        continue;
                    }
                }
            }

            // Trigger 102 with bit 0x8 and without 0x1000 needs a current route whose next level
            // exists and is allowed.
            if (kind == 102 && (power & 0x8) != 0 && (power & 0x1000) == 0) {
                byte route;
                byte slot;
                if ((route = objRank[0]) == -1 || (slot = objTier[0]) >= groupSetA[route].length - 1
                        || !isAllowed(route, slot + 1)) {
                    continue;
                }
            }

            return k;
        }

        return -1;
    }

    /**
     * Always true outside mode 0. In mode 0, the unit's matching step must lack power bit 0x1000.
     */
    public final boolean canTrigger(int mode, int unit, int kind) {
        if (mode == 0) {
            int index = findTriggerIndex(unit, kind);
            if ((triggerPower[kind][index] & 0x1000) == 0) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Maps kind to one mask bit, 1 by default, then picks uniformly among the SKILL_TABLE pairs
     * whose second value has that bit and returns that pair's first value, or 255 when none match.
     * Example: with three matching pairs, a draw of 0, 1 or 2 selects the first, second or third
     * in table order.
     */
    public final int pickSkillIcon(int kind) {
        int mask = 1;
        switch (kind) {
            case 19:
            case 20:
            case 28:
            case 93:
            case 94:
            case 95:
                mask = 16;
                break;

            case 61:
            case 69:
            case 74:
                mask = 4;
                break;

            case 62:
                mask = 64;
                break;

            case 70:
            case 75:
                mask = 512;
                break;

            case 71:
            case 76:
                mask = 128;
                break;

            case 77:
            case 78:
            case 153:
                mask = 256;
                break;

            case 79:
            case 80:
            case 81:
                mask = 32;
                break;

            case 97:
                mask = 8;
                break;
        }

        int matches = 0;
        for (int k = 0; k < SKILL_TABLE.length; k += 2) {
            if ((mask & SKILL_TABLE[k + 1]) != 0) {
                matches++;
            }
        }

        if (matches <= 0) {
            return 255;
        }

        int pick = GameController.randomRange(0, matches - 1);
        int seen = 0;
        for (int k = 0; k < SKILL_TABLE.length; k += 2) {
            if ((mask & SKILL_TABLE[k + 1]) != 0) {
                if (seen == pick) {
                    return SKILL_TABLE[k];
                }

                seen++;
            }
        }

        return 255;
    }

    /**
     * A bonus is ruled out at level 0 when any of its four outcomes is 2, which applyEvent turns
     * into a step down, and at the route's last level when any is 1, a step up.
     */
    private boolean isBonusCompatible(int index) {
        byte outcomeC = bonusOwnerC[index];
        byte outcomeD = bonusOwnerD[index];
        byte outcomeA = bonusOwnerA[index];
        byte outcomeB = bonusOwnerB[index];
        int route = getObjRank(0);
        int slot = getObjTier(0);
        if ((outcomeC == 2 || outcomeD == 2 || outcomeA == 2 || outcomeB == 2) && slot == 0) {
            return false;
        }

        int last = groupSetA[route].length - 1;
        if ((outcomeC == 1 || outcomeD == 1 || outcomeA == 1 || outcomeB == 1) && slot == last) {
            return false;
        }

        return true;
    }

    /**
     * Redraws until compatible, so at least one bonus must pass isBonusCompatible or this never
     * returns.
     */
    public final int pickRandomCompatible() {
        int pick;
        do {
            pick = GameController.randomRange(0, bonusIds.length - 1);
        } while (!isBonusCompatible(pick));

        return pick;
    }

    /**
     * Compares the progress percent with a row threshold: flag true gives 0 below bonusMinA and 1
     * otherwise, and flag false gives 2 below bonusMinB and 3 otherwise.
     */
    public final int getBandState(int index, boolean flag) {
        int value = GameController.progressPercent();
        if (flag) {
            if (value < bonusMinA[index]) {
                return 0;
            }

            return 1;
        }

        if (value < bonusMinB[index]) {
            return 2;
        }
        return 3;
    }

    public final int getBonusId(int index) {
        return bonusIds[index];
    }

    /**
     * Sub 1 to 3 select values B to D; any other sub, 0 included, selects A.
     */
    public final int getBonusValue(int index, int sub) {
        switch (sub) {
            case 1:
                return bonusValueB[index];
            case 2:
                return bonusValueC[index];
            case 3:
                return bonusValueD[index];
        }

        return bonusValueA[index];
    }

    /**
     * Applies outcome sub of bonus index to the current route. Outcome 1 steps up a level, raising
     * 33 and also 51 on reaching the last level. Outcome 2 steps down, 3 drops the route, 4 adds
     * one to a count chosen by route 0 to 4, and 5 adds 1000 to deadlineA. Other outcomes do
     * nothing.
     */
    public final void applyEvent(int index, int sub) {
        byte kind;
        switch (sub) {
            case 1:
                kind = bonusOwnerB[index];
                break;
            case 2:
                kind = bonusOwnerC[index];
                break;
            case 3:
                kind = bonusOwnerD[index];
                break;
            default:
                kind = bonusOwnerA[index];
                break;
        }

        byte route = objRank[0];
        byte slotKey;
        int next = (slotKey = objTier[0]) + 1;
        switch (kind) {
            case 1:
                setPick(route, next);
                if (next > 0) {
                    raiseEvent(33);
                }

                if (next == countEntries(route) - 1) {
                    raiseEvent(51);
                }

                return;

            case 2:
                setPick(route, slotKey - 1);
                return;

            case 3:
                setPick(-1, 0);
                return;

            case 4:
                int code = -1;
                switch (route) {
                    case 0:
                        code = 18;
                        break;

                    case 1:
                        code = 7;
                        break;

                    case 2:
                        code = 19;
                        break;

                    case 3:
                        code = 28;
                        break;

                    case 4:
                        code = 14;
                        break;
                }

                addCounter(code, 1);
                return;

            case 5:
                advanceClock(1000, false);
                return;
        }
    }

    /**
     * Events start unassigned, with no last time.
     */
    private void resetBonusState() {
        if (assignedTo == null) {
            assignedTo = new byte[eventA.length];
            assignTimes = new int[eventA.length];
        }

        GameUtil.fillBytes(assignedTo, -1);
        GameUtil.fillInts(assignTimes, -1);
    }

    public final int getEventA(int index) {
        return eventA[index];
    }

    public final int getEventB(int index) {
        return eventB[index];
    }

    public final int getEventKind(int index) {
        return eventKinds[index];
    }

    private int findEventIndex(int action) {
        return GameUtil.indexOfShort(action, eventC);
    }

    /**
     * Walks the unit's event list and links at most one event for action. An event already linked
     * to this unit ends the walk when its action is this one, is skipped within a day of its last
     * time, and may be relinked after that; events held elsewhere, -2 included, are skipped. A new
     * link needs flag and the action in the event's list, plus either that relink or a unit
     * holding no event, a day since the last time, and progress of at least 70.
     */
    private void assignEvent(int unit, int action, boolean flag) {
        int time = minuteOfDay;
        byte[] list = objIdsB[unit];
        for (int k = 0; k < list.length; k++) {
            byte entry = list[k];
            int last = assignTimes[entry];
            boolean found = false;
            if (assignedTo[entry] == unit) {
                if (eventC[entry] == action) {
                    World.onEventRepeated(entry, unit);
                    return;
                }

                if (time - last < 1440) {
                    continue;
                }

                found = true;
            } else if (assignedTo[entry] != -1) {
                continue;
            }

            if (flag && GameUtil.indexOfShort(action, eventLists[entry]) != -1
                    && (found || GameUtil.indexOfByte(unit, assignedTo) == -1 && (last == -1 || time - last >= 1440)
                    && GameController.progressPercent() >= 70)) {
                assignTimes[entry] = minuteOfDay;
                linkEvent(entry, unit);
                return;
            }
        }
    }

    /**
     * Records the link and clears, on a fixed unit, the flag bit that isEventSatisfied tests for
     * the same index, so the event is satisfied only once that bit is set again. Indices without a
     * case clear nothing.
     */
    private void linkEvent(int index, int unit) {
        assignedTo[index] = (byte) unit;
        World.onEventLinked(index, unit);
        switch (index) {
            case 0:
                clearUnitFlag(2, 0x4000);
                return;
            case 1:
                clearUnitFlag(2, 0x800);
                return;
            case 2:
                clearUnitFlag(1, 0x4000);
                return;
            case 3:
                clearUnitFlag(1, 0x800);
                return;
            case 4:
                clearUnitFlag(14, 0x800);
                return;
            case 5:
                clearUnitFlag(15, 0x800);
                return;
            case 6:
                clearUnitFlag(15, 0x800);
                return;
            case 7:
                clearUnitFlag(20, 0x8000);
                return;
            case 8:
                clearUnitFlag(20, 0x8000);
                return;
            case 9:
                clearUnitFlag(19, 0x8000);
                return;
            case 10:
                clearUnitFlag(3, 0x800);
                return;
            case 11:
                clearUnitFlag(16, 0x4000);
                return;
            case 12:
                clearUnitFlag(17, 0x4000);
                return;
            case 13:
                clearUnitFlag(12, 0x800);
                return;
            case 19:
                clearUnitFlag(13, 4096);
                return;
            case 20:
                clearUnitFlag(12, 4096);
                return;
            case 23:
                clearUnitFlag(2, 8192);
                return;
            case 24:
                clearUnitFlag(17, 8192);
                return;
            case 25:
                clearUnitFlag(16, 8192);
        }
    }

    /**
     * Ends event index: its time value goes to advanceClock, and its count entry loses one when it
     * is not -1. Events with kind bit 0x1 become -2, which no assignEvent call replaces; others
     * become -1. The stamp starts the one-day wait.
     */
    public final void releaseEvent(int index) {
        short value;
        if ((value = eventE[index]) != 0) {
            advanceClock(value, false);
        }

        short other;
        if ((other = eventD[index]) != -1) {
            addCounter(other, -1);
        }

        int kind = -1;
        if ((eventKinds[index] & 0x1) != 0) {
            kind = -2;
        }

        assignedTo[index] = (byte) kind;
        assignTimes[index] = minuteOfDay;
    }

    /**
     * Each listed index tests one unit's flag bit, the same pair that linkEvent clears; any other
     * index is satisfied while its eventD count is positive.
     */
    private boolean isEventSatisfied(int index) {
        short[] flags = unitFlags;
        switch (index) {
            case 0:
                if ((flags[2] & 0x4000) != 0) {
                    return true;
                }

                return false;
            case 1:
                if ((flags[2] & 0x800) != 0) {
                    return true;
                }

                return false;
            case 2:
                if ((flags[1] & 0x4000) != 0) {
                    return true;
                }

                return false;
            case 3:
                if ((flags[1] & 0x800) != 0) {
                    return true;
                }

                return false;
            case 4:
                if ((flags[14] & 0x800) != 0) {
                    return true;
                }

                return false;
            case 5:
                if ((flags[15] & 0x800) != 0) {
                    return true;
                }

                return false;
            case 6:
                if ((flags[15] & 0x800) != 0) {
                    return true;
                }

                return false;
            case 7:
                if ((flags[20] & 0x8000) != 0) {
                    return true;
                }

                return false;
            case 8:
                if ((flags[20] & 0x8000) != 0) {
                    return true;
                }

                return false;
            case 9:
                if ((flags[19] & 0x8000) != 0) {
                    return true;
                }

                return false;
            case 10:
                if ((flags[3] & 0x800) != 0) {
                    return true;
                }

                return false;
            case 11:
                if ((flags[16] & 0x4000) != 0) {
                    return true;
                }

                return false;
            case 12:
                if ((flags[17] & 0x4000) != 0) {
                    return true;
                }

                return false;
            case 13:
                if ((flags[12] & 0x800) != 0) {
                    return true;
                }

                return false;
            case 19:
                if ((flags[13] & 0x1000) != 0) {
                    return true;
                }

                return false;
            case 20:
                if ((flags[12] & 0x1000) != 0) {
                    return true;
                }

                return false;
            case 23:
                if ((flags[2] & 0x2000) != 0) {
                    return true;
                }

                return false;
            case 24:
                if ((flags[17] & 0x2000) != 0) {
                    return true;
                }

                return false;
            case 25:
                if ((flags[16] & 0x2000) != 0) {
                    return true;
                }

                return false;
            default:
                if (getCount(eventD[index]) > 0) {
                    return true;
                }

                return false;
        }
    }

    /**
     * Row 0 of objIdsA must hold exactly five entries because load and save stream five; a row of
     * any other length is replaced by five -1 entries.
     */
    private void ensureSlotRow() {
        if (objIdsA[0].length != 5) {
            objIdsA[0] = new byte[5];
            GameUtil.fillBytes(objIdsA[0], -1);
        }
    }

    public final int getObjIcon(int index) {
        return objIcon[index];
    }

    public final int getObjMin(int index) {
        return objMin[index];
    }

    public final int getObjLevel(int index) {
        return objLevel[index];
    }

    public final int getObjSlot(int index, int sub) {
        if (index == -1) {
            index = 0;
        }

        return objSlots[index][sub];
    }

    /**
     * Unit flag 2 makes a unit report group 0.
     */
    public final int getObjGroup(int index) {
        if (hasUnitFlag(index, 2)) {
            return 0;
        }

        return objGroup[index];
    }

    public final int getObjRank(int index) {
        return objRank[index];
    }

    public final int getObjTier(int index) {
        return objTier[index];
    }

    public final byte[] getSlotRow(int index) {
        return slotMatrix[index];
    }

    /**
     * Writes row 0 only.
     */
    public final void setObjSlot(int index, int value) {
        objSlots[0][index] = (byte) value;
    }

    public final boolean hasObjFlag(int index, int flag) {
        if ((objFlags[index] & flag) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Position of kind in the unit's id list, or -1.
     */
    public final int findObjIndexFor(int unit, int kind) {
        return GameUtil.indexOfByte(kind, objIdsA[unit]);
    }

    /**
     * Ready once the kind's counter has reached 3.
     */
    public final boolean isObjReady(int unit, int kind) {
        int index;
        if ((index = findObjIndexFor(unit, kind)) != -1) {
            if (unitCounts[unit][index] >= 3) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Counts one use of kind, stopping at 3. The step to 3 posts text 377 with the kind's ruleId,
     * raises goal 31 for units with any of flags 0x78, and returns true. Precondition: kind is in
     * the unit's id list.
     */
    public final boolean bumpObjCounter(int unit, int kind) {
        byte[] counters = unitCounts[unit];
        int index = findObjIndexFor(unit, kind);
        if (counters[index] < 3) {
            if (++counters[index] == 3) {
                GameUtil.postArgs(-12, 377, getObjIcon(unit), ruleId[kind]);
                World.showMessage(-12, -1);
                if (hasObjFlag(unit, 0x78)) {
                    raiseEvent(31);
                }

                return true;
            }
        }

        return false;
    }

    public final int countObjIds(int index) {
        return objIdsA[index].length;
    }

    public final int getObjId(int index, int sub) {
        return objIdsA[index][sub];
    }

    public final int countFreeObjSlots() {
        byte[] slots;
        return (slots = objIdsA[0]).length - GameUtil.countBytes(-1, slots);
    }

    /**
     * Adds kind to row 0 unless it is already there, first removing the one kind its ruleValue
     * names. With no empty entry, the kind is not added.
     */
    public final void equipObject(int kind) {
        if (findObjIndexFor(0, kind) != -1) {
            return;
        }

        short code;
        if ((code = ruleValue[kind]) != -1) {
            unequipObject(code);
        }

        int index;
        if ((index = findObjIndexFor(0, -1)) != -1) {
            objIdsA[0][index] = (byte) kind;
        }
    }

    public final void unequipObject(int kind) {
        int index;
        if ((index = findObjIndexFor(0, kind)) != -1) {
            objIdsA[0][index] = -1;
        }
    }

    /**
     * Searches from index 1, leaving out row 0.
     */
    public final int findObjIcon(int kind) {
        return GameUtil.indexOfShortFrom(kind, objIcon, 1);
    }

    /**
     * True for a unit not in states 2 to 4 whose status is off shift (8) and outside the window
     * (no 0x10).
     */
    public final boolean isHiddenKind(int index) {
        byte kind;
        if ((kind = unitState[index]) != 2 && kind != 3 && kind != 4 && (statusOf(index) & 0x10) == 0
                && (statusOf(index) & 0x8) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Time and the route suggestion always advance; base shifts, regions, units and cooldowns
     * pause while the rest countdown runs. isResting is read again after the updates, so a
     * countdown started during this tick already loses amount. Example: 2500 at 1000 per tick ends
     * after three ticks.
     */
    public final void tickAll(int amount, boolean flag) {
        advanceWallClock(amount);
        tickRandom(amount);
        if (!isResting()) {
            shiftValues(amount);
            tickRegions(amount);
            updateUnits(amount);
            updateCooldowns(amount);
        }

        if (isResting()) {
            restTicks = Math.max(restTicks - amount, 0);
        }
    }

    /**
     * Clears unit flag 1, energies and histories for every unit and flag 1 on unit 0, zeroes
     * offsets, drops focus and starts the rest countdown.
     */
    public final void resetRound() {
        activeFlag = false;
        setFocus(-1);
        GameUtil.fillInts(valuesOffset, 0);
        for (int unit = 1; unit < objectCount; unit++) {
            clearUnitFlag(unit, 1);
            GameUtil.fillInts(unitEnergy[unit], 0);
            GameUtil.fillShorts(unitHistory[unit], -1);
        }

        clearUnitFlag(0, 1);
        startRest();
    }

    /**
     * 2500 tick units of rest.
     */
    public final void startRest() {
        restTicks = 2500;
    }

    public final boolean isResting() {
        if (restTicks != 0) {
            return true;
        }

        return false;
    }

    /**
     * Marks every goal the active mask selects as pending in GameController and sets the menu bit
     * for item 86.
     */
    public final void releaseAll() {
        int count = getBandCount();
        int mask = getAspirationGoals();
        for (int unit = 0; unit < count; unit++) {
            if ((getFlagAt(unit) & mask) != 0) {
                GameController.setPendingBit(unit);
            }
        }

        setProgressFor(86);
    }

    /**
     * Effect table of 100 entries, with key -1 for a free entry.
     */
    private void ensureAux() {
        if (effectKeys == null) {
            effectKeys = new short[100];
            effectValues = new int[100];
            effectTimes = new int[100];
        }

        GameUtil.fillShorts(effectKeys, -1);
        GameUtil.fillInts(effectValues, 0);
        GameUtil.fillInts(effectTimes, 0);
    }

    /**
     * Stores value under key (a << 8) | b, in its existing entry or the first free one, with the
     * current minute. A value of 0 removes an existing entry; for a missing key it is stored like
     * any other value. Example: a 3 and b 5 give key 773.
     */
    public final void setEffect(int a, int b, int value) {
        int key;
        int index = GameUtil.indexOfShort(key = (a << 8) | b, effectKeys);
        if (value == 0 && index != -1) {
            clearEffect(a, b);
            return;
        }

        if (index == -1) {
            index = GameUtil.indexOfShort(-1, effectKeys);
        }

        effectKeys[index] = (short) key;
        effectValues[index] = value;
        effectTimes[index] = minuteOfDay;
    }

    /**
     * A missing key reads as 0, the same as an entry set to 0.
     */
    public final int getEffectValue(int a, int b) {
        int index;
        if ((index = GameUtil.indexOfShort((a << 8) | b, effectKeys)) == -1) {
            return 0;
        }

        return effectValues[index];
    }

    /**
     * A missing key gives -1.
     */
    public final int getEffectTime(int a, int b) {
        int index;
        if ((index = GameUtil.indexOfShort((a << 8) | b, effectKeys)) == -1) {
            return -1;
        }

        return effectTimes[index];
    }

    public final void clearEffect(int a, int b) {
        int index;
        if ((index = GameUtil.indexOfShort((a << 8) | b, effectKeys)) != -1) {
            effectKeys[index] = -1;
            effectValues[index] = 0;
            effectTimes[index] = 0;
        }
    }

    /**
     * Order matters: resetClock comes before resetTimers, which stamps with minuteOfDay, and row 0
     * of objIdsA is cleared before ensureSlotRow and initUnitStates. The static tables are kept.
     */
    public final void resetAll() {
        resetClock();
        ensureCounts();
        ensureProgress();
        resetPicks();
        activeIndex = -1;
        // Clears unit 0's id row; ensureSlotRow then resizes it to five entries when needed.
        GameUtil.fillBytes(objIdsA[0], -1);
        resetTimers();
        resetBase();
        resetActive();
        resetTierValues();
        resetBonusState();
        ensureSlotRow();
        initUnitStates();
        ensureAux();
        GameUtil.fillBytes(objSlots[0], 0);
        flagL = false;
        flagM = false;
        flagN = false;
        markerValue = 0;
        statusMask = 0;
        ended = false;
        counterA = 0;
        counterB = 0;
        accumulated = 0;
        counterC = 0;
        counterD = 0;
        counterE = 0;
        counterF = 0;
    }

    /**
     * Reads state in exactly the order save writes it. Array lengths come from the tables and
     * resetAll, so the tables must match those in use when the state was saved. Unit energy and
     * history, valuesStart and valuesOffset are not in the stream and keep their current values.
     */
    public final void load(DataInputStream stream) throws IOException {
        for (int k = 0; k < 10; k++) {
            objSlots[0][k] = stream.readByte();
        }

        byte[] bytes = objIdsA[0];
        for (int k = 0; k < 5; k++) {
            bytes[k] = stream.readByte();
        }

        msRemainder = stream.readInt();
        minuteOfDay = stream.readInt();
        deadlineA = stream.readInt();
        deadlineB = stream.readInt();
        deadlineC = stream.readInt();

        for (int k = 0; k < counts.length; k++) {
            counts[k] = stream.readByte();
        }

        for (int k = 0; k < progress.length; k++) {
            progress[k] = stream.readInt();
        }

        objRank[0] = stream.readByte();
        objTier[0] = stream.readByte();
        lastDayBlock = stream.readByte();
        actionCounter = stream.readShort();
        penaltyCounter = stream.readShort();

        for (int k = 0; k < visitCounts.length; k++) {
            visitCounts[k] = stream.readByte();
        }

        randomPick = stream.readByte();
        randomTimer = stream.readInt();

        activeIndex = stream.readByte();
        pendingSlot = stream.readByte();
        cooldownTimer = stream.readInt();

        for (int k = 0; k < slotOwners.length; k++) {
            slotOwners[k] = stream.readByte();
        }

        usedBits = stream.readInt();
        fullFlag = stream.readBoolean();
        busy = stream.readBoolean();

        for (int k = 0; k < lastActionTimes.length; k++) {
            lastActionTimes[k] = stream.readInt();
        }

        for (int k = 0; k < windowTimes.length; k++) {
            windowTimes[k] = stream.readInt();
        }

        for (int k = 0; k < otherTimes.length; k++) {
            otherTimes[k] = stream.readInt();
        }

        menuBits = stream.readInt();

        for (int k = 0; k < baseValues.length; k++) {
            baseValues[k] = stream.readInt();
        }

        for (int k = 0; k < 6; k++) {
            activeSlots[k] = stream.readShort();
            slotTimers[k] = stream.readInt();
        }

        // valuesEnd is not saved either: replaceSlot keeps it as the neutral 65536 less the scores
        // of the active regions, so it is rebuilt from the restored ones.
        GameUtil.fillInts(valuesEnd, 65536);
        for (int k = 0; k < 6; k++) {
            short slot;
            if ((slot = activeSlots[k]) == -1) {
                continue;
            }

            for (int j = 0; j < regionOrder[slot].length; j++) {
                valuesEnd[regionOrder[slot][j]] -= regionScores[slot][j];
            }
        }

        // Rebuilds tierValues, tierIndex and levelValue from the restored regions.
        recomputeWeights();

        int count = objectCount;
        for (int k = 1; k < count; k++) {
            unitState[k] = stream.readByte();
            unitFlags[k] = stream.readShort();

            int[] offsets = unitOffsets[k];
            int j;
            for (j = 0; j < offsets.length; j++) {
                offsets[j] = stream.readInt();
            }

            byte[] counters = unitCounts[k];
            for (j = 0; j < counters.length; j++) {
                counters[j] = stream.readByte();
            }
        }

        for (int k = 0; k < 100; k++) {
            effectKeys[k] = stream.readShort();
            effectValues[k] = stream.readInt();
            effectTimes[k] = stream.readInt();
        }

        for (int k = 0; k < assignedTo.length; k++) {
            assignedTo[k] = stream.readByte();
            assignTimes[k] = stream.readInt();
        }

        flagL = stream.readBoolean();
        flagM = stream.readBoolean();
        flagN = stream.readBoolean();
        markerValue = stream.readInt();
        statusMask = stream.readShort();
        ended = stream.readBoolean();
        counterA = stream.readInt();
        counterB = stream.readInt();
        accumulated = stream.readInt();
        counterC = stream.readInt();
        counterD = stream.readInt();
        counterE = stream.readInt();
        counterF = stream.readInt();
    }

    /**
     * Writes the state that load reads, field by field in the same order; a change to one needs
     * the same change to the other.
     */
    public final void save(DataOutputStream stream) throws IOException {
        for (int k = 0; k < 10; k++) {
            stream.writeByte(objSlots[0][k]);
        }

        byte[] bytes = objIdsA[0];
        for (int k = 0; k < 5; k++) {
            stream.writeByte(bytes[k]);
        }

        stream.writeInt(msRemainder);
        stream.writeInt(minuteOfDay);
        stream.writeInt(deadlineA);
        stream.writeInt(deadlineB);
        stream.writeInt(deadlineC);

        for (int k = 0; k < counts.length; k++) {
            stream.writeByte(counts[k]);
        }

        for (int k = 0; k < progress.length; k++) {
            stream.writeInt(progress[k]);
        }

        stream.writeByte(objRank[0]);
        stream.writeByte(objTier[0]);
        stream.writeByte(lastDayBlock);
        stream.writeShort(actionCounter);
        stream.writeShort(penaltyCounter);

        for (int k = 0; k < visitCounts.length; k++) {
            stream.writeByte(visitCounts[k]);
        }

        stream.writeByte(randomPick);
        stream.writeInt(randomTimer);

        stream.writeByte(activeIndex);
        stream.writeByte(pendingSlot);
        stream.writeInt(cooldownTimer);

        for (int k = 0; k < slotOwners.length; k++) {
            stream.writeByte(slotOwners[k]);
        }

        stream.writeInt(usedBits);
        stream.writeBoolean(fullFlag);
        stream.writeBoolean(busy);

        for (int k = 0; k < lastActionTimes.length; k++) {
            stream.writeInt(lastActionTimes[k]);
        }

        for (int k = 0; k < windowTimes.length; k++) {
            stream.writeInt(windowTimes[k]);
        }

        for (int k = 0; k < otherTimes.length; k++) {
            stream.writeInt(otherTimes[k]);
        }

        stream.writeInt(menuBits);

        for (int k = 0; k < baseValues.length; k++) {
            stream.writeInt(baseValues[k]);
        }

        for (int k = 0; k < 6; k++) {
            stream.writeShort(activeSlots[k]);
            stream.writeInt(slotTimers[k]);
        }

        int count = objectCount;
        for (int k = 1; k < count; k++) {
            stream.writeByte(unitState[k]);
            stream.writeShort(unitFlags[k]);

            int[] offsets = unitOffsets[k];
            int j;
            for (j = 0; j < offsets.length; j++) {
                stream.writeInt(offsets[j]);
            }

            byte[] counters = unitCounts[k];
            for (j = 0; j < counters.length; j++) {
                stream.writeByte(counters[j]);
            }
        }

        for (int k = 0; k < 100; k++) {
            stream.writeShort(effectKeys[k]);
            stream.writeInt(effectValues[k]);
            stream.writeInt(effectTimes[k]);
        }

        for (int k = 0; k < assignedTo.length; k++) {
            stream.writeByte(assignedTo[k]);
            stream.writeInt(assignTimes[k]);
        }

        stream.writeBoolean(flagL);
        stream.writeBoolean(flagM);
        stream.writeBoolean(flagN);
        stream.writeInt(markerValue);
        stream.writeShort(statusMask);
        stream.writeBoolean(ended);
        stream.writeInt(counterA);
        stream.writeInt(counterB);
        stream.writeInt(accumulated);
        stream.writeInt(counterC);
        stream.writeInt(counterD);
        stream.writeInt(counterE);
        stream.writeInt(counterF);
    }

    /**
     * Day-end flag and counters, streamed last; accumulated collects the pay from rollDelta.
     */
    public boolean ended;
    public int counterA;
    public int counterB;
    public int accumulated = 0;
    public int counterC;
    public int counterD;
    public int counterE;
    public int counterF;

    /**
     * Marks the day ended, which stops raiseEvent from setting World.allGoalsDone, and tells
     * GameController.
     */
    public final void finishDay() {
        ended = true;
        GameController.onFinished();
    }

    /**
     * True while an accepted notice waits in an owner slot, that is, a goal taken and not yet
     * reached. A notice still pending is only offered.
     */
    public final boolean hasAnyTask() {
        for (int k = 0; k < slotOwners.length; k++) {
            if (slotOwners[k] != -1) {
                return true;
            }
        }

        return false;
    }
}
