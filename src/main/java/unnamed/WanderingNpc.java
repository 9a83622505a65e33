/*
 * A map NPC that stands, drifts at random, waits and walks along a track, or chases the player and
 * starts an encounter on contact. tick advances the animation through updateAnimation. When a
 * state's frames run out it calls setState(nextStatus), and a return to standing runs idleAction,
 * which picks the next state. Chasing NPCs use the shared chasing, pursuitPhase and axis-blocked
 * flags across moveTowards, moveX and moveY. checkFollow switches an NPC to chasing once the
 * player enters its sight rectangle.
 */
package unnamed;

public final class WanderingNpc extends Mover {

	public static short[] rawData;
	public static int recordSize;

	public int[] eyesArea = new int[4];// 视野范围
	public int extraParam;
	public int spawnIndex;// 初始化Npc用的index
	public int enemyCount;// 遭遇时的敌人数量
	public int sightRange; // 敌人的嗅觉范围
	public boolean followPlayer;
	private int trackIndex;
	/**
	 * 0 at spawn, 2 while chasing the player, -1 after losing sight of them.
	 */
	private int chasing;
	private int waitTicks;
	private boolean horizontalBlocked;
	private boolean verticalBlocked;
	private boolean axisDone;
	/**
	 * 1 steps along one axis at a time toward the player, 2 sidesteps horizontally, 3 sidesteps
	 * vertically, -1 takes no action.
	 */
	private int pursuitPhase;
	private boolean firstSighting = true;
	public int homeX;
	public int homeY;
	public int huntTimer;
	
	// 加载数据
	public void initFromData(short[] info, int index) {
		spawnIndex = index;
		spriteId = info[0];// npc stand下标
		type = (byte)info[1];
		setSightRange(spriteId);
		if (info[4] >= 0) {
			x = homeX = lastX = info[2];
			y = homeY = lastY = info[3];
			facingDir = frameOffset = info[4];
		}
		trackIndex = info[5];
		followsTrack = hasTrack();
		// Sprite ids above 50 get an 8x8 box, others 20x20, and type 34 overrides both with 50x16.
		if (spriteId > 50) {
			width = 8;
			height = 8;
		} else {
			width = 20;
			height = 20;
		}
		if (type == 34) {
			width = 50;
			height = 16;
		}
		alive = true;
		if (spriteId == 44 || spriteId == 50) {
			enemyCount = 1;
		} else {
			// Repeating 2 and 3 in the table gives those group sizes more slots to be drawn from.
			byte[] enemyCounts = { 1, 2, 2, 3, 3, 3 };
			enemyCount = enemyCounts[ResourceLoader.randomRange(0, enemyCounts.length - 1)];
		}
		status = 1;
		nextStatus = 1;
		chasing = 0;
		frame = 0;
		pathDone = false;
		idleTimer = 35;
	}
	/**
	 * 按路径数据初始化
	 */
	public void initFromPath(short[] header, short[] info) {
		type = (byte)header[1];
		spriteId = header[2];
		frameOffset = info[0];
		x = info[1];
		y = info[2];
		status = 1;
		nextStatus = 1;
		frame = 0;
		width = 12;
		height = 12;
		alive = true;
		pathDone = false;
	}
	public WanderingNpc() {
		alive = false;
		frameDelay = 2;
	}
	
	/**
	 * Only while the current bounds are passable does phase 1 step directly. Otherwise a sidestep
	 * phase is chosen from the current facing. Once an axis is done, the axis with the larger
	 * distance is reopened, e.g. 40 px across and 10 px down reopens horizontal.
	 */
	public void moveTowards(int heroX, int heroY) {
		if (ResourceLoader.canMoveTo(getBounds())) {
			if (pursuitPhase == 1) {
				if (axisDone) {
					axisDone = false;
					if (Math.abs(x - heroX) >= Math.abs(y - heroY) && verticalBlocked) {
						horizontalBlocked = false;
					} else if (horizontalBlocked) {
						verticalBlocked = false;
					}
				}
				if (!horizontalBlocked) {
					moveX(heroX);
				}
				if (!verticalBlocked) {
					moveY(heroY);
				}
			}
		} else {
			pursuitPhase = choosePursuitDirection();
		}
		if (pursuitPhase == 2) {
			if (x >= heroX) {
				// The second clause adds nothing, so this keeps moving left while x + dx stays at
				// least heroX + 2; e.g. hero 100, x 103, dx -2 gives 101, so x snaps to 100 and a
				// new phase is chosen.
				if (x + dx >= heroX + 2 && x + dx >= heroX - 2) {
					setDirection(2);
				}
				else {
					x = heroX;
					pursuitPhase = choosePursuitDirection();
				}
			}
			else {
				if (x + dx <= heroX + 2 && x + dx <= heroX - 2) {
					setDirection(3);
				}
				else {
					x = heroX;
					pursuitPhase = choosePursuitDirection();
				}
			}
		}
		else if (pursuitPhase == 3) {
			if (y >= heroY) {
				if (y + dy >= heroY + 2 && y + dy >= heroY - 2) {
					setDirection(0);
				}
				else {
					y = heroY;
					pursuitPhase = choosePursuitDirection();
				}
			}
			else {
				if (y + dy <= heroY + 2 && y + dy <= heroY - 2) {
					setDirection(1);
				}
				else {
					y = heroY;
					pursuitPhase = choosePursuitDirection();
				}
			}
		}
	}
	
	public void tick() {
		try {
			if (alive) {// 是否存在
				updateAnimation();
				// In state 10, or while NPCs are paused, the status switch is skipped; in state 10
				// the inherited movement update runs unless paused.
				if (GameCanvas.gameState != 10 && !GameCanvas.npcsPaused) {
					switch (status) {
					case 1:// 怪物站立的时候 
						moving = false;
						break;
					case 2:
						moving = false;
						break;
					case 3:
						moving = true;
						switch (trackIndex) {
						case 0:
						case -1:
							pursuePlayer();
							checkFollow();
							return;
						default:
							checkFollow();
							return;
						}
					default:
						break;
					}
					checkFollow();
				} else if (!GameCanvas.npcsPaused) {
					updateMovement();
				}
			}
		} catch (Exception e) {
			System.out.println("Npc updateWalker error = " + e +" trackIndex = "+trackIndex);
		}
	}

	public void updateAnimation() {
		if (frame < getFrameCount()) {
			if (status != 2) {
				updateFrameTimer();
				return;
			}
			// Post-decrement from 35 first advances on the 37th call; after that every call
			// advances because the timer stays negative.
			if (idleTimer-- < 0) {
				updateFrameTimer();
			}
		} else {
			idleTimer = 35;
			setState(nextStatus);
		}
	}
	public void pursuePlayer() {
		switch (chasing) {
		case 2:
			// Returns without updating lastX and lastY while GameCanvas.player is alive.
			if (GameCanvas.player.alive) return;
			tryAttack(GameCanvas.heroes[0].x, GameCanvas.heroes[0].y);
			if (inEyesArea(getEyesRect())) break;
			// On losing sight, the flags are cleared and firstSighting is restored so the next
			// sighting restarts the axis selection.
			horizontalBlocked = false;
			verticalBlocked = false;
			firstSighting = true;
			chasing = -1;
			break;
		default:
			if (canChase()) {
				move();
			} else {
				setState((byte) 1);
			}
			break;
		}
		lastX = x;
		lastY = y;
	}

	public void tryAttack(int heroX, int heroY) {
		int npcIndex = 0;
		if (intersects(GameCanvas.heroes[0]) && status != 2) {
			switch (type) {
			default: {
				// The encounter data comes from the collider found in npcs[1], not necessarily
				// this NPC; if none is found, nothing happens.
				if ((npcIndex = GameCanvas.findCollider(GameCanvas.heroes[0], 1)) != -1) {
					GameCanvas.encounterSize = GameCanvas.npcs[1][npcIndex].enemyCount;
					GameCanvas.enemyIndex = GameCanvas.npcs[1][npcIndex].spawnIndex;
					GameCanvas.encounterGroup = GameCanvas.npcs[1][npcIndex].spriteId;
					setState((byte) 1);
					Effect.setup(GameCanvas.encounterEffect, 25, heroX, heroY);
					TaskFlow.recordProgress(this);
					alive = false;
					huntTimer = 400;
					GameCanvas.heroes[0].setMode((byte) 1);
					System.out.println("敌人追主角闯上的");
				}
				break;
			}
			}
		} else {
			moveTowards(heroX, heroY);
		}
	}

	private void moveX(int heroX) {
		if (x < heroX) {
			// setDirection may call move(), so x is rechecked afterwards to catch reaching or
			// passing the target.
			setDirection(3);
			if (x >= heroX) {
				x = heroX;
				horizontalBlocked = true;
				axisDone = true;
			}
		} else if (x > heroX) {
			setDirection(2);
			if (x <= heroX) {
				x = heroX;
				horizontalBlocked = true;
				axisDone = true;
			}
		} else {
			x = heroX;
			horizontalBlocked = true;
			axisDone = true;
		}
	}

	private void moveY(int heroY) {
		if (y < heroY) {
			setDirection(1);
			if (y >= heroY) {
				y = heroY;
				verticalBlocked = true;
				axisDone = true;
			}
		} else if (y > heroY) {
			setDirection(0);
			if (y <= heroY) {
				y = heroY;
				verticalBlocked = true;
				axisDone = true;
			}
		} else {
			y = heroY;
			verticalBlocked = true;
			axisDone = true;
		}
	}

	public boolean canChase() {
		if (ResourceLoader.canMoveTo(getBounds()) &&
				!intersects(GameCanvas.heroes[0])) {
			return true;
		}
		return false;
	}
	/**
	 * 设置方向 0-上 1-下 2-左 3-右
	 */
	public void setDirection(int dir) {
		dy = 0;
		dx = 0;
		frameOffset = dir;
		facingDir = dir;
		switch (dir) {
		case 0:
			dy = -speeds[1];
			break;
		case 1:
			dy = speeds[1];
			break;
		case 2:
			dx = -speeds[1];
			break;
		case 3:
			dx = speeds[1];
			break;
		}
		if (canChase()) {
			move();
		}
		else {
			setState((byte) 1);
		}
	}

	/**
	 * Any non-zero index, including -1, counts as having a track.
	 */
	public boolean hasTrack() {
		if (trackIndex != 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 检测主角是否进入视野
	 */
	public void checkFollow() {
		// Only tier-1 NPCs (sprite id above 50) notice the player. The first sighting blocks both
		// axes with axisDone set, so moveTowards' first pass reopens exactly one axis.
		if (GameCanvas.gameState != 10 && getTier() == 1 && inEyesArea(getEyesRect())) {
			chasing = 2;
			// 第一次发现主角时重置追击状态
			if (firstSighting) {
				firstSighting = false;
				horizontalBlocked = true;
				verticalBlocked = true;
				axisDone = true;
				pursuitPhase = 1;
			}
		}
	}

	public int[] getEyesRect() {
		// Once chasing, the sight square grows from 130 to 195, so the player must get farther
		// away to be lost.
		if (chasing != 2) {
			eyesArea[0] = x;
			eyesArea[1] = y + 65;
			eyesArea[2] = 130;
			eyesArea[3] = 130;
		} else {
			eyesArea[0] = x;
			eyesArea[1] = y + 97;
			eyesArea[2] = 195;
			eyesArea[3] = 195;
		}
		return eyesArea;
	}

	public int choosePursuitDirection() {
		// Blocked while facing up or down gives a horizontal sidestep (2), left or right gives
		// vertical (3); an unknown facing gives -1.
		if (!ResourceLoader.canMoveTo(getBounds())) {
			if (frameOffset != 0 && frameOffset != 1) {
				if (frameOffset != 2 && frameOffset != 3) {
					return -1;
				} else {
					return 3;
				}
			} else {
				return 2;
			}
		} else {
			return 1;
		}
	}

	public int getTier() {
		return spriteId <= 50 ? 0 : 1;
	}

	public boolean inEyesArea(int[] rect) {
		try {
			if (GameCanvas.collides(rect[0], rect[1], rect[2], rect[3], false)) {
				return true;
			}
		} catch (Exception ex) {
			System.out.println("enterEyesArea er : " + ex);
		}
		return false;
	}

	/**
	 * nextStatus returns to 1 so finished animations go back to standing, and entering status 1
	 * runs idleAction unless followPlayer is set.
	 */
	public void setState(byte newStatus) {
		status = newStatus;
		if (GameCanvas.gameState == 10) {
			frameOffset = facingDir;
			if (status != 3) {
				dx = 0;
				dy = 0;
			}
		} else {
			dx = dy = 0;
			if (trackIndex != 0 || type == 0) {
				frameOffset = facingDir;
			}
		}
		nextStatus = 1;
		frame = 0;
		switch (status) {
		case 1:
			if (!followPlayer) {
				idleAction();
			}
			break;
		case 2:
			break;
		case 3: {
			// In state 10, walking loops (nextStatus 3) and dx and dy are kept instead of
			// recomputed.
			if (GameCanvas.gameState == 10) {
				nextStatus = 3;
				break;
			}
			int extraStep = ResourceLoader.randomRange(0, 2);
			// Type 0 uses speeds[0]; other types use speeds[1] plus a random extra of
			// randomRange(0, 2).
			int step = type == 0 ? speeds[0] : speeds[1] + extraStep;
			
			switch (frameOffset) {
			case 0:
				dy = -step;
				break;
			case 1:
				dy = step;
				break;
			case 2:
				dx = -step;
				break;
			case 3:
				dx = step;
				break;
			}
			break;
		}
		}
	}
	/**
	 * 站立动画时做的动作
	 */
	public void idleAction() {
		if (GameCanvas.gameState == 10) return;
		// NPCs with sprite id 50 or below act only with a track: -1 drifts, positive indexes count
		// down waitTicks and then walk.
		if (spriteId <= 50) {
			if (followsTrack) {
				if (trackIndex == -1) {
					drift();// 随便走走
				}
				else if (trackIndex > 0) {
					if (waitTicks <= 0) {
						setState((byte) 3);// 等待结束后走动
					} else {
						waitTicks--;// 不动
					}
				}
			}
		}
		// trackIndex -1 随便走走 0 发现主角时追击
		// trackIndex > 0 等待结束后走动
		else {
			switch (trackIndex) {
			case -1:
				switch (chasing) {
				case 2:
					setState((byte) 3);
					break;
				default:
					drift();
					break;
				}
				break;
			case 0:
				if (chasing == 2) {
					setState((byte) 3);
				}
				else if (chasing == -1) {
					drift();
				}
				break;
			default:
				if (waitTicks <= 0) {
					setState((byte) 3);// 等待结束后走动
				} else {
					waitTicks--;// 不动
				}
				break;
			}
		}
	}

	public void drift() {
		int roll = ResourceLoader.randomRange(0, 20);
		byte newDirection = -1;
		// Only rolls of 15 or more act; otherwise the NPC keeps standing.
		if (roll >= 15) {
			switch (frameOffset) {
			case 0:
				dy = -speeds[1];
				break;
			case 1:
				dy = speeds[1];
				break;
			case 2:
				dx = -speeds[1];
				break;
			case 3:
				dx = speeds[1];
				break;
			}
			// dx and dy here only feed this edge test, since setState(3) zeroes and recomputes
			// them from the new facing.
			if (!canMoveTo(dx, dy)) {
				// Redraws until the direction differs from the current one.
				while (newDirection == frameOffset || newDirection == -1) {
					newDirection = (byte) ResourceLoader.randomRange(0, 3);
				}
				frameOffset = facingDir = newDirection;
			} else {
				frameOffset = facingDir = ResourceLoader.randomRange(0, 3);
			}
			setState((byte) 3);
		}
	}

	public boolean canMoveTo(int dx, int dy) {
		// Keeps an assumed 24x32 footprint inside 240x320, e.g. x 220 with dx 2 gives 246 > 240
		// and fails.
		if ((x + dx < 0) || (y + dy < 0) || (x + dx + 24 > 240) || (y + dy + 32 > 320)) {
			return false;
		} 
		return true;
	}
	
	public void setSightRange(int flags) {
		// Type 34 sees 54, type 42 sees 40, every other type 30.
		if (type == 34) {
			sightRange = 54;
		} else if (type == 42) {
			sightRange = 40;
		} else {
			sightRange = 30;
		}
	}
}
