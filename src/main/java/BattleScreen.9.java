import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleScreen extends GameUI {
    StringBuffer[] textBuffers;
    private byte actionState = 0;
    private byte battleMode;
    int state = 1;
    int animFrame;

    public Image[] icons = null;
    private Image[] sprites = null;
    public Image[] hintImages = null;
    private Image[] images = null;
    private Image background = null;
    private Image background2 = null;
    private byte backgroundType;

    byte[][] levelData = new byte[3][11];
    byte[][] charValues = new byte[3][6];
    short[][] actionCounts = new short[3][2];
    byte[][] counters;
    Vector[] itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    byte[] activeMask = new byte[]{0, 0, 2, 5, -1};
    byte[] equipSlots = new byte[]{-1, 0, 0, 0, 0, 0, 5};
    byte[] bagSlots = new byte[]{12, 0, 0, 0};
    private int counter = 0;
    byte activeCount = 1;
    public byte cursor;
    private short[][] moveData;
    private SpeedLines animator;
    private Image[][] frameImages = new Image[6][];
    boolean looping = true;
    byte effectId = -2;
    byte offsetX = 0;
    byte offsetY = 0;
    private byte[] cooldowns = new byte[15];
    private byte[] frameTick = new byte[15];
    private short[][][][] animations = new short[6][][][];
    private byte[][][][] animFrames = new byte[6][][][];
    public byte bossId = 0;
    private byte[][] bossLayout;
    public byte[][] costs = null;
    public byte[][] actionScripts;

    // Experience needed to reach the given level
    public static short calcExpForLevel(int level) {
        short expNeeded = (short) ((level < 10 ? 30 + (level * 12) :
                level < 30 ? ((level * level) / 10 + (24 * level)) :
                        level < 40 ? (level * level) + 1 :
                                level < 50 ? ((level * level) * 11) / 10 + 1 : ((level * level) * 12) / 10 + 1));
        return expNeeded;
    }

    public final void incrementCounter(byte counterIndex, byte delta) {
        if (delta < 1) {
            return;
        }
        if (counters[counterIndex][(delta << 1) + 1] == 0) {
            counters[counterIndex][(delta << 1) + 1] = 1;
            counters[counterIndex][1]++;
        } else {
            counters[counterIndex][(delta << 1) + 1]++;
        }
    }

    final void loadFaceImages() {
        if (null == icons) {
            icons = new Image[3];
        }
        for (byte i = 0; i < icons.length; i = (byte) (i + 1)) {
            icons[i] = loadImageAt("face/t0.i", i);
        }
    }

    final void drawItemImage(int x, int y, int anchor, int imageIndex) {
        graphics.drawImage(sprites[imageIndex], x, y, anchor);
    }

    final void loadSkillImages() {
        if (frameImages[0] != null) {
            return;
        }
        frameImages[0] = new Image[217];
        for (int i = 0; i < 110; i++) {
            frameImages[0][i] = loadImageAt("data/battle/skill0.i", i);
        }
        for (int i = 110; i < 217; i++) {
            frameImages[0][i] = loadImageAt("data/battle/skill1.i", i - 110);
        }
        byte[] data = loadResource("data/battle/skill.d", -1);
        readPos = 0;
        byte[][][] entries = readByteMatrix3D(data);
        byte[][][] entries2 = readByteMatrix3D(data);
        animations[0] = readShort3D(data, 0);
        animFrames[0] = null;
        animFrames[0] = new byte[entries.length + entries2.length][][];
        for (int i = entries.length - 1; i > -1; i--) {
            animFrames[0][i] = new byte[entries[i].length][];
            for (int k = entries[i].length - 1; k > -1; k--) {
                animFrames[0][i][k] = new byte[entries[i][k].length];
                System.arraycopy(entries[i][k], 0, animFrames[0][i][k], 0, entries[i][k].length);
            }
        }
        int srcIdx = entries2.length - 1;
        int dstIdx = animFrames[0].length - 1;
        while (srcIdx > -1) {
            animFrames[0][dstIdx] = new byte[entries2[srcIdx].length][];
            for (int k = entries2[srcIdx].length - 1; k > -1; k--) {
                animFrames[0][dstIdx][k] = new byte[entries2[srcIdx][k].length];
                System.arraycopy(entries2[srcIdx][k], 0, animFrames[0][dstIdx][k], 0, entries2[srcIdx][k].length);
            }
            srcIdx--;
            dstIdx--;
        }
    }

    public final boolean drawAnimFrame(int slot, int tmp, int frame, int x, int y, boolean pingPong, int offset) {
        if (cooldowns[slot] >= animations[tmp][frame].length) {
            if (!pingPong || animations[tmp][frame].length == 0) {
                return true;
            }
            cooldowns[slot] = 0;
        }
        drawSkillParts(tmp, x, y, animations[tmp][frame][cooldowns[slot]][0], offset);
        advanceFrameTick(slot, tmp, frame);
        return false;
    }

    private void advanceFrameTick(int slot, int tmp, int frame) {
        if (++frameTick[slot] >= animations[tmp][frame][cooldowns[slot]][1]) {
            cooldowns[slot]++;
            frameTick[slot] = 0;
        }
    }

    private void updateUnit(byte slotIndex, int x, int y, int drawOffset) {
        moveData[slotIndex][1] = reduceByRatio(moveData[slotIndex][1], 3);
        moveData[slotIndex][2] = reduceByRatio(moveData[slotIndex][2], 5);
        drawAnimFrame(slotIndex, slotIndex < 3 ? 1 : slotIndex - 1, slotIndex < 3 ? 0 + (slotIndex * 10) : 0,
                x + moveData[slotIndex][1], y + moveData[slotIndex][2], true, 0);
        if (moveData[slotIndex][1] == 0 && moveData[slotIndex][2] == 0) {
            moveData[slotIndex][0] = (short) drawOffset;
            cooldowns[slotIndex] = 0;
        }
    }

    private void drawSkillParts(int tmp, int x, int y, short frameIndex, int transform) {
        for (byte i = 0; i < animFrames[tmp][frameIndex].length; i = (byte) (i + 1)) {
            directGraphics.drawImage(frameImages[tmp][animFrames[tmp][frameIndex][i][0] + 100],
                    x + (animFrames[tmp][frameIndex][i][1] * dirSign[transform]),
                    y + animFrames[tmp][frameIndex][i][2],
                    sizeTable[frameMap[transform][animFrames[tmp][frameIndex][i][3]]],
                    angles[frameMap[transform][animFrames[tmp][frameIndex][i][3]]]);
        }
    }

    public final void setTarget(int targetType, byte targetIdx, byte unused, boolean defensive) {
        cooldowns[0] = 0;
        effectId = (byte) targetType;
        offsetX = targetIdx;
        offsetY = unused;
        looping = defensive;
    }

    private void loadBuffIcons() {
        if (null != images) {
            return;
        }
        Image fullImage = loadImage("ico/buff.png");
        images = new Image[12];
        for (byte i = 0; i < images.length; i = (byte) (i + 1)) {
            images[i] = cropFrame(fullImage, i, 10, 10, 0);
        }
    }

    static boolean isAreaSkill(int skillId) {
        if (skillId != 2 && skillId != 14 && skillId != 21 && skillId != 24 && skillId != 47) {
            if (skillId <= 39 || skillId >= 44) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final void setSelection(int actionCode, int category) {
        if (category == 0) {
            animFrame = actionCode;
        } else if (category == 1) {
            state = -10;
        }
        SpeedLines.refresh();
        if (category == 1) {
            state = (byte) actionCode;
        }
    }

    private void initRecordStore() {
        try {
            streamStore = RecordStore.openRecordStore("stream_d", true);
            if (streamStore.getNumRecords() < 1) {
                for (byte i = 0; i < 22; i = (byte) (i + 1)) {
                    streamStore.addRecord(new byte[]{1}, 0, 1);
                }
                equipSlots[0] = -1;
                saveBytes(equipSlots, 13);
                saveBytes(bagSlots, 17);
            }
            streamStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final short countQueued(int category) {
        short total = 0;
        if (category == -1) {
            for (byte i = (byte) (itemLists.length - 2); i > -1; i = (byte) (i - 1)) {
                total = (short) (total + itemLists[i].size());
            }
        } else {
            total = (short) itemLists[category].size();
        }
        return total;
    }

    public final boolean canQueue(int category, int itemId) {
        if (category != 2) {
            int existingIdx;
            if ((existingIdx = findEntry(category, itemId)) == -1) {
                if (countQueued(category) >= bagSlots[0]) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (countQueued(category) >= bagSlots[0]) {
            return true;
        }
        return false;
    }

    public final void setFlag(int flagIndex, boolean enable) {
        if (enable) {
            activeMask[2] = (byte) (activeMask[2] | (1 << flagIndex));
        } else if ((activeMask[2] & (1 << flagIndex)) != 0) {
            activeMask[2] = (byte) (activeMask[2] ^ (1 << flagIndex));
        }
        activeCount = 0;
        for (byte i = 2; i > -1; i = (byte) (i - 1)) {
            if ((activeMask[2] & (1 << i)) != 0) {
                activeCount = (byte) (activeCount + 1);
            }
        }
    }

    public final void loadMap(int index, boolean isNormal) {
        readPos = 0;
        byte[] data = loadResource(new StringBuffer().append("data/map/").append(isNormal ? "mp" : "boss").append(index).append(".d").toString(), -1);
        actionScripts = readByteMatrix(data);
        if (!isNormal) {
            bossLayout = readByteMatrix(data);
        } else {
            bossLayout = null;
            bossId = readBytes(data)[0];
        }
    }

    public final void loadShop(int shopId) {
        readPos = 0;
        costs = readByteMatrix(loadResource(new StringBuffer().append("data/map/shop").append(shopId).append(".d").toString(), -1));
    }

    private void markBlockedShop() {
        for (byte i = (byte) (costs[1].length - 1); i > -1; i = (byte) (i - 1)) {
            if (findEntry(2, costs[1][i] - 7) == -1
                    || findEntry(2, costs[1][i] - 6) == -1) {
                costs[2][i] = -1;
            }
        }
    }

}
