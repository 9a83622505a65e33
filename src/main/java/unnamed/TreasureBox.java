/*
 * Treasure chests loaded from a flat array of fixed-size short records. On a key press beside a
 * closed chest it opens it, records its id, grants an item or gold, and switches the game state so
 * drawReward can show the result. Per-type images and animation tables are cached in static arrays
 * indexed by chest type (0 or 1), and the getters at the end read those tables. loadAll needs
 * rawData and recordSize set beforehand. openedIds survives resetAll, so chests opened earlier
 * come back open after a reload.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TreasureBox extends GameObject{
	public static TreasureBox[] boxes;// 宝箱列表
	public static Image[] images = new Image[2];// 每种宝箱对应的图片
	public static byte recordSize;// 每条记录的长度
	public static short[] rawData;// 宝箱原始数据
	public short reward;// 宝箱内容（物品编号或金钱）
	public boolean canOpen;// 是否可以打开
	public static boolean opened;// 是否已经被打开
	public static short rewardId;// 宝箱中的物品编号
	public static Vector openedIds = new Vector();// 已打开的宝箱列表
	public static short[] openedIdList;// 已打开的宝箱ID列表
	public static short[][] partBounds = new short[2][];// 每种宝箱的部件矩形
	public static short[][][] offsets = new short[2][][];// 每种宝箱各帧的部件偏移
	public static byte[][][] sequences = new byte[2][][];// 每种宝箱各状态的帧序列
	
	/**
	 * 初始化宝箱数据
	 * reward 150以下 物品
	 * reward 150及以上 金钱
	 */
	public void setData(short[] data) {
		frame = 0;
		alive = true;
		type = (byte)data[0];
		x = data[1];
		y = data[2];
		reward = data[3];
		spriteId = data[4];
		width = 15;
		height = 15;
		if (openedIdList != null) {
			for (int i = 0; i < openedIdList.length; i++) {
				if (spriteId == openedIdList[i]) {
					status = 1;
				}
			}
		}
	}
	public void draw(Graphics g) {
		paint(g);
	}
	public final void tick() {
		super.tick();// 宝箱动画
		// Opening requires a closed chest (status 0), canOpen set, and keyStates[1] equal to 5;
		// status 1 afterwards stops this block from running twice for the same chest.
		if (status == 0 && canOpen && GameCanvas.keyStates[1] == 5) {
			frame = 0;
			status = 1;
			openedIds.addElement(new Integer(spriteId));
			// The array is rebuilt from the Vector on every open so that setData can match ids
			// with a plain loop after a reload.
			openedIdList = new short[openedIds.size()];
			for (int i = 0; i < openedIdList.length; i++) {
				openedIdList[i] = (short)((Integer)openedIds.elementAt(i)).intValue();
			}
			if (reward < 150) {
				// Below 150 the reward is an item index; the item is registered with columns 1, 2
				// and the last column of its itemTable row.
				Player2.register(reward,
						ResourceLoader.itemTable[reward][1],
						ResourceLoader.itemTable[reward][2],
						ResourceLoader.itemTable[reward][ResourceLoader.itemTable[reward].length - 1],
						false, -1);
			}
			else {
				Player2.addGold(reward);
			}
			rewardId = reward;
			// Resets the transition counter before entering state 13, where the opened and
			// rewardId flags drive drawReward.
			GameCanvas.transitionCounter = 0;
			opened = true;
			GameCanvas.setGameState((byte)13);// 显示物品
		}
	}
	public static final void updateAll() {
		if (boxes != null) {
			for (int i = 0; i < boxes.length; i++) {
				if (boxes[i] != null && boxes[i].alive) {
					boxes[i].tick();
				}
			}
		}
	}
	/**
	 * 初始化宝箱列表
	 */
	public static final void loadAll() {
		resetAll();
		// Integer division drops any trailing partial record, e.g. 23 shorts with recordSize 5
		// give 4 chests.
		boxes = new TreasureBox[rawData.length / recordSize];
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = new TreasureBox();
		}
		// 取得每条宝箱数据
		short[] data = new short[recordSize];
		for (int i = 0; i < boxes.length; i++) {
			// 取得宝箱数据
			for (int j = 0; j < recordSize; j++) {
				data[j] = rawData[i * recordSize + j];
			}
			// 初始化宝箱
			for (int j = 0; j < boxes.length; j++) {
				if (!boxes[j].alive) {
					boxes[j].setData(data);
					// 如果宝箱对应的图片没有初始化
					if (images[boxes[j].type] == null) {
						images[boxes[j].type] = ResourceLoader.loadResImage(11, "b" + boxes[j].type);
						loadBoxData(boxes[j].type);
					}
					break;
				}
			}
		}
		// Releases the source data; a second loadAll without reassigning rawData would throw on
		// rawData.length.
		rawData = null;
	}
	/**
	 * 判断是否有可以打开的宝箱
	 */
	public static final boolean hasPendingOpen() {
		if (boxes != null) {
			for (int i = 0; i < boxes.length; i++) {
				// Entries are not null-checked, which relies on loadAll having filled every slot.
				if (boxes[i].canOpen && boxes[i].status == 0) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 绘制宝箱中的物品
	 */
	public static final void drawReward(Graphics g) {
		if (opened) {
			GameCanvas.drawPanel(g, 30, 120, 180, 48, 0);
			g.setColor(0xffd700);
			// 是金钱
			if (rewardId > 150) {
				g.drawString("获得金钱", 120, 124, Graphics.TOP | Graphics.HCENTER);
				g.drawString(rewardId + "", 120, 144, Graphics.TOP | Graphics.HCENTER);
			}
			// 是物品
			else {
				g.drawString("获得物品", 120, 124, Graphics.TOP | Graphics.HCENTER);
				GameMenuScreen.setItemColor(rewardId);
				g.setColor(GameMenuScreen.itemColor);
				g.drawString(ResourceLoader.itemNames[rewardId], 120, 144, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	/**
	 * 重置宝箱
	 */
	public static final void resetAll() {
		// 删除宝箱对应的图片
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
			partBounds[i] = null;
			offsets[i] = null;
			sequences[i] = null;
		}
		boxes = null;
	}
	public static final void loadBoxData(final int type) {
		// The three tables are read in file order: flat part rectangles, per-frame part offsets,
		// then per-state frame sequences.
		final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/box/" + type + ".mf"));
		try {
			partBounds[type] = ResourceLoader.readShortArray(dataInputStream);
			offsets[type] = ResourceLoader.readShortArray2D(dataInputStream);
			sequences[type] = ResourceLoader.readByteArray2D(dataInputStream);
			dataInputStream.close();
			System.gc();
		}
		catch (IOException ex) {
			System.out.println("readBoxImgData ex = " + ex);
		}
	}

	public final short getSequence(final int index) {
		// Row is the state index, column the current frame.
		return sequences[this.type][index][this.frame];
	}

	public final short[] getOffsets(final int index) {
		// Index is 1-based, so index 1 reads the first offset row.
		return offsets[this.type][index - 1];
	}

	public final short[] getPartBounds(final int part, final int image) {
		// The sign of part is dropped and each part owns four consecutive shorts, e.g. part -3
		// gives partIndex 2 and reads entries 8 to 11.
		final int partIndex = Math.abs(part) - 1;
		final short[] bounds = new short[4];
		for (int i = 0; i < bounds.length; ++i) {
			bounds[i] = partBounds[this.type][(partIndex << 2) + i];
		}
		return bounds;
	}

	public final Image getImage(final int index) {
		return images[this.type];
	}

	public final int getStateIndex(final int state) {
		return state;
	}

	public final int getFrameCount() {
		// Returns the last valid frame index of the current state's sequence, not its length.
		return sequences[this.type][this.status].length - 1;
	}
}
