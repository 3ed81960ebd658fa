/**
 * 表示游戏中的一条车道
 */
public final class Lane {

	/** 依次为左、上、右、下四个方向的车道 */
	public Lane[] neighbors;

	/** 连接的车道 */
	public Lane link;

	/**
	 * 装载槽中球的类型
	 * 始终为6个，空槽类型为-1
	 */
	public int[] slotTypes;

	/** 装载槽中球对象 */
	public Token[] slotSprites;

	/** 当前装了多少个球 */
	public int slotCount;

	public boolean active;

	/** 当前车道即将溢出的类型 */
	public int overflowType;

	/** 需要整体清除的球类型，-1 表示无 */
	public int lastType;

	/** 包含车道及装载槽的外接矩形，left、top、right、bottom */
	public int[] bounds = new int[4];

	/**
	 * 标记需要删除的装载槽，1 表示删除，-1 表示不删除
	 */
	public int[] clearMarks;


	/** 初始化一个车道对象 */
	public Lane() {
		// All six slots start empty and unmarked; neighbors stay null until setNeighbors is
		// called, and update reads all four.
		slotTypes = new int[6];
		clearMarks = new int[6];
		slotSprites = new Token[6];
		for (int i = 0; i < 6; i++) {
			slotTypes[i] = -1;
			clearMarks[i] = -1;
		}
		neighbors = new Lane[4];
		overflowType = -1;
		lastType = -1;
	}

	/**
	 * 设置本车道四个方向相邻的车道
	 *
	 * @param left              左
	 * @param top               上
	 * @param right             右
	 * @param bottom            下
	 */
	public final void setNeighbors(Lane left, Lane top, Lane right, Lane bottom) {
		neighbors[0] = left;
		neighbors[1] = top;
		neighbors[2] = right;
		neighbors[3] = bottom;
	}

	/**
	 * 将从传送带滑落到本车道的球添加到装载槽中
	 *
	 * @param target 目标车道
	 * @param index 球的下标
	 */
	private void addToLane(Lane target, int index) {
		// Types 15, 16 and 17 that reach an empty lane are removed without taking a slot.
		if (target.slotCount == 0 && (GameCanvas.balls[index].type == 16 || GameCanvas.balls[index].type == 17 || GameCanvas.balls[index].type == 15)) {
			GameCanvas.popBall(index);
			return;
		}
		// A lane holds at most six balls; a ball arriving at a full lane is an overflow.
		if (target.slotCount < 6) {
			// 球加入成功
			if (GameCanvas.balls[index].type != 17) {
				// 球的类型显示在装载槽中
				target.slotTypes[target.slotCount] = GameCanvas.balls[index].type;
				// 保存球对象
				target.slotSprites[target.slotCount] = GameCanvas.balls[index];
				// state 1 makes later update passes skip this ball, and makes Token.draw hide it
				// unless forceDraw is set.
				GameCanvas.balls[index].state = 1;
				// 特定颜色的槽位同时记录球对象
				if (GameCanvas.slotColors[target.slotCount] == 0x68738A || GameCanvas.slotColors[target.slotCount] == 0x979FB4) {
					// slotBalls is indexed by slot position only, so all lanes share it.
					GameCanvas.slotBalls[target.slotCount] = GameCanvas.balls[index];
				}
				target.slotCount++;
				return;
			} else {
				// Type 17 is not stored. Instead the receiving lane's last type goes into this
				// lane's lastType, and resolveMatches clears that type from all four lanes in the
				// same update.
				lastType = target.slotTypes[target.slotCount-1];
			}
		} else {
			// 球加入失败
			overflowType = GameCanvas.balls[index].type;
			// The overflowing type is kept for resolveMatches, which can still cancel the result
			// by completing a streak at slot 5.
			if (overflowType == 17) {
				lastType = target.slotTypes[target.slotCount-1];
			}

			// cursorCard holds a row in the bits above 8 and a column in the low four bits. If
			// that level cell's third value is 3, overflow wins the stage instead of losing it.
			if (GameCanvas.levelGrid[GameCanvas.cursorCard >> 8][GameCanvas.cursorCard & 0xF][2] == 3) {
				GameCanvas.stageWon = true;
			} else {
				GameCanvas.stageLost = true;
			}

		}
		// Every path except a stored ball ends by removing the ball from the active list.
		GameCanvas.popBall(index);
	}

	/**
	 * 更新所有装载槽上的球、棋盘状态
	 */
	public final void update() {
		// 计算各车道的外接矩形
		computeBounds();

		// 遍历链表中的所有球
		for (int i = GameCanvas.headIndex; i != -1; i = GameCanvas.nextLinks[i]) {

			// Only rolling balls (state 0) are hit-tested; null entries and loaded balls are
			// passed over.
			if (GameCanvas.balls[i] == null || GameCanvas.balls[i].state != 0) {
				System.out.println("dafsfsadfsad");
				continue;
			}
			// 球进入了当前车道
			if (isInLane(GameCanvas.balls[i]) == false) {
				continue;
			}
			GameCanvas.musicRestart = GameCanvas.tick;
			GameCanvas.playMusic(1, 1);
			if (GameCanvas.balls[i].lane == 0) {
				addToLane(this.neighbors[0], i);
			} else if (GameCanvas.balls[i].lane == 1) {
				addToLane(this.neighbors[1], i);
			} else if (GameCanvas.balls[i].lane == 2) {
				addToLane(this.neighbors[2], i);
			} else if (GameCanvas.balls[i].lane == 3) {
				addToLane(this.neighbors[3], i);
			}
		}

		// Matching must follow all insertions and come before removal, since removeMarked acts
		// only on the clearMarks set here.
		resolveMatches();

		removeMarked();
	}

	/**
	 * 计算当前车道及相关车道的矩形外包围框
	 */
	private void computeBounds() {
		// 计算当前最大的装载槽大小
		GameCanvas.prevMinLoaded = GameCanvas.minLoaded;
		// minLoaded is reset to 6 and lowered to the fewest balls in any lane. maxLoaded is not
		// reset here, so in this method it can only rise.
		GameCanvas.minLoaded = 6;
		for (int i = 0; i < 4; i++) {
			// 获取最大(max)装载的小球数量
			if (neighbors[i].slotCount > GameCanvas.maxLoaded) {
				GameCanvas.maxLoaded = neighbors[i].slotCount;
			}
			// 获取最小(min)装载的小球数量
			if (neighbors[i].slotCount < GameCanvas.minLoaded) {
				GameCanvas.minLoaded = neighbors[i].slotCount;
			}
		}

		if (GameCanvas.prevMinLoaded != GameCanvas.minLoaded) {
			GameCanvas.textureDirty = true;
		}

		// 计算当前车道的带装载槽的外包围矩形
		bounds[0] = 120 - ((GameCanvas.maxLoaded + 2) * 26) / 2;
		bounds[1] = 170 - ((GameCanvas.maxLoaded + 2) * 26) / 2;
		bounds[2] = 120 + ((GameCanvas.maxLoaded + 2) * 26) / 2;
		bounds[3] = 170 + ((GameCanvas.maxLoaded + 2) * 26) / 2;

		// 计算相邻的车道的带装载槽的外包围矩形
		for (int i = 0; i < 4; i++) {
			// Lanes 2 and 3 get a box 26 px wide and 18 px tall per (slotCount + 1), centered at x
			// 120 and at y 162 for lane 2 or y 172 for lane 3; e.g. lane 2 with one ball spans
			// 94..146 by 144..180.
			if (i != 0 && i != 1) {
				neighbors[i].bounds[0] = 120 - ((neighbors[i].slotCount + 1) * 26) / 2;
				neighbors[i].bounds[1] = (i == 2 ? -8 : 2) + 50 + 120 - ((neighbors[i].slotCount + 1) * 18) / 2;
				neighbors[i].bounds[2] = 120 + ((neighbors[i].slotCount + 1) * 26) / 2;
				neighbors[i].bounds[3] = (i == 2 ? -8 : 2) + 50 + 120 + ((neighbors[i].slotCount + 1) * 18) / 2;
			} else {
				neighbors[i].bounds[0] = 120 - ((neighbors[i].slotCount + 1) * 26) / 2;
				neighbors[i].bounds[1] = 170 - ((neighbors[i].slotCount + 1) * 26) / 2;
				neighbors[i].bounds[2] = 120 + ((neighbors[i].slotCount + 1) * 26) / 2;
				neighbors[i].bounds[3] = 170 + ((neighbors[i].slotCount + 1) * 26) / 2;
			}
		}
	}

	/**
	 * 判断球所属车道的外接矩形框是否包含了指定的球精灵
	 * @param s     小球精灵
	 * @return      true球在车道内，否则false
	 */
	private boolean isInLane(Token s) {
		// Positions are 8-bit fixed point, so >> 8 gives pixels; the comparisons are strict, so a
		// ball exactly on an edge counts as outside.
		int sX = s.posX >> 8;
		int sY = s.posY >> 8;
		int lane = s.lane;

		if (lane == 0) {
			if (sX > this.neighbors[0].bounds[0] && sX < this.neighbors[0].bounds[2] && sY > this.neighbors[0].bounds[1] && sY < this.neighbors[0].bounds[3]) {
				return true;
			}
			return false;
		} else if (lane == 1) {
			if (sX > this.neighbors[1].bounds[0] && sX < this.neighbors[1].bounds[2] && sY > this.neighbors[1].bounds[1] && sY < this.neighbors[1].bounds[3]) {
				return true;
			}
			return false;
		} else if (lane == 2) {
			if (sX > this.neighbors[2].bounds[0] && sX < this.neighbors[2].bounds[2] && sY > this.neighbors[2].bounds[1] && sY < this.neighbors[2].bounds[3]) {
				return true;
			}
			return false;
		} else if (lane == 3) {
			if (sX > this.neighbors[3].bounds[0] && sX < this.neighbors[3].bounds[2] && sY > this.neighbors[3].bounds[1] && sY < this.neighbors[3].bounds[3]) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 处理当前车道球的匹配，有匹配则标记在clearMarks数组中
	 * @return 始终为 null
	 */
	private int[] resolveMatches() {
		// run counts the equal balls after the first of a streak, and last holds the streak's
		// type. Both carry across lanes, but the j > 0 check stops a streak from spanning two
		// lanes.
		int run = 0, last = -2, points = 0;

		// 按键触发时清除所有车道的首个槽位
		if (GameCanvas.isTapped(1048576) && GameCanvas.bombs > 0 && GameCanvas.tick > 10) {
			neighbors[0].clearMarks[0] = 1;
			neighbors[1].clearMarks[0] = 1;
			neighbors[2].clearMarks[0] = 1;
			neighbors[3].clearMarks[0] = 1;
			GameCanvas.playMusic(3, 1);

			// The tap also shakes the screen on a random axis, cycles hitCount through 0..4,
			// restarts ballAnim and spends one bomb, with bombs clamped at 0.
			GameCanvas.shaking = true;
			GameCanvas.shakeAmount = 3;
			GameCanvas.shakeAxis = GameCanvas.randomInt(0, 1);

			GameCanvas.hitCount++;
			if (GameCanvas.hitCount >= 5) {
				GameCanvas.hitCount = 0;
			}
			GameCanvas.ballAnim.finished = false;
			GameCanvas.bombs--;
			if (GameCanvas.bombs < 0) GameCanvas.bombs = 0;
		}

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 6; j++) {
				// Type 16 marks itself and the slot before it. An overflowing 16 (tested at j ==
				// 5) marks only slot 5, since it never entered the lane.
				if (neighbors[i].slotSprites[j] != null && (neighbors[i].slotSprites[j].type == 16) || (j == 5 && overflowType == 16)) {
					neighbors[i].clearMarks[j] = 1;
					if (overflowType != 16) {
						neighbors[i].clearMarks[j - 1] = 1;
					}
					GameCanvas.spawnCounter--;
				} else if (neighbors[i].slotSprites[j] != null && neighbors[i].slotSprites[j].type == 15 || (j == 5 && overflowType == 15)) {
					// Type 15 marks the first slot of every lane, and also its own slot unless it
					// is the overflowing ball.
					neighbors[0].clearMarks[0] = 1;
					neighbors[1].clearMarks[0] = 1;
					neighbors[2].clearMarks[0] = 1;
					neighbors[3].clearMarks[0] = 1;
					if (overflowType != 15) {
						neighbors[i].clearMarks[j] = 1;
					}
				} else if (neighbors[i].slotSprites[j] != null && neighbors[i].slotSprites[j].type == lastType && lastType != -1) {
					// lastType is set only when a type 17 arrives, so this clears that type
					// wherever it sits.
					neighbors[i].clearMarks[j] = 1;
				} else {
					if (last != -1 && last == neighbors[i].slotTypes[j] && neighbors[i].slotSprites[j] != null && j > 0 && neighbors[i].slotSprites[j - 1].type == neighbors[i].slotSprites[j].type) {
						run++;
					} else {
						last = neighbors[i].slotTypes[j];
						run = 0;
					}
				}

				// run reaches matchRun once matchRun + 1 equal balls line up. With matchRun 2 and
				// one type in slots 0..2, run hits 2 at j = 2 and slots 2, 1 and 0 are marked.
				// That type is then marked in the first minLoaded slots of all lanes, and every
				// mark adds one point.
				if (run == GameCanvas.matchRun) {
					for (int k = 0; k <= GameCanvas.matchRun; k++) {
						neighbors[i].clearMarks[j - k] = 1;
						points++;
					}
					for (int k = 0; k < 4; k++) {
						for (int l = 0; l < GameCanvas.minLoaded; l++) {
							if (neighbors[k].slotSprites[l] != null && neighbors[k].slotSprites[l].type == neighbors[i].slotSprites[j].type) {
								neighbors[k].clearMarks[l] = 1;
								points++;
							}
						}
					}
					run = 1;
					last = -2;
				} else if (j == 5 && run == 1 && overflowType == last) {
					// An overflowing ball that extends a two-ball streak ending at slot 5 cancels
					// the loss, and any overflow win. It clears slots 4 and 5 and that type in the
					// first minLoaded slots of every lane.
					GameCanvas.stageLost = false;
					if (GameCanvas.levelGrid[GameCanvas.cursorCard >> 8][GameCanvas.cursorCard & 0xF][2] == 3) {
						GameCanvas.stageWon = false;
					}
					neighbors[i].clearMarks[j] = 1;
					neighbors[i].clearMarks[j - 1] = 1;
					for (int k = 0; k < 4; k++) {
						for (int l = 0; l < GameCanvas.minLoaded; l++) {
							if (neighbors[k].slotSprites[l] != null && neighbors[k].slotSprites[l].type == neighbors[i].slotSprites[j].type) {
								neighbors[k].clearMarks[l] = 1;
								points++;
							}
						}
					}
				} else {
					if (overflowType != -1) {
						GameCanvas.spawnCounter--;
					}
				}
			}
		}

		if (points != 0) {
			GameCanvas.pendingPoints = points;
			GameCanvas.lastPointTick = GameCanvas.tick;
		}
		overflowType = -1;
		lastType = -1;
		return null;
	}

	/**
	 * 将被标记要删除的球从装载槽中移除
	 */
	private void removeMarked() {
		// rem counts the balls actually removed and, when nonzero, replaces pendingPoints at the
		// end.
		int rem = 0;
		GameCanvas.comboCount = 0;
		try {
			for (int i = 0; i < 4; i++) {
				// Walking down from slot 5 means each removal shifts only slots already visited,
				// so the lower indexes keep their meaning.
				for (int j = 5; j >= 0; j--) {
					// 对于每个车道从下（j=5）到上（j=0）的装载槽位置
					// 此位置需要清理球，则将此位置之后的装载槽前移一个
					if (neighbors[i].clearMarks[j] == 1) {
						neighbors[i].slotTypes[j] = -1;
						neighbors[i].clearMarks[j] = -1;
						// 此位置有球才需要移除
						if (neighbors[i].slotSprites[j] == null || neighbors[i].slotSprites[j].index == -1) continue;
						rem++;
						GameCanvas.popBall(neighbors[i].slotSprites[j].index);
						// Higher slots move down one place, and the sprite in slot 5 is cleared.
						for (int k = j + 1; k < 6; k++) {
							neighbors[i].slotTypes[k - 1] = neighbors[i].slotTypes[k];
							neighbors[i].clearMarks[k - 1] = neighbors[i].clearMarks[k];
							neighbors[i].slotSprites[k - 1] = neighbors[i].slotSprites[k];
							if (k == 5)
								neighbors[i].slotSprites[k] = null;
						}

						neighbors[i].slotCount--;
						if (neighbors[i].slotCount < 0) {
							neighbors[i].slotCount = 0;
						}
						// Within 36 ticks of the last point, or when nothing is pending, each
						// removal bumps pendingPoints and refreshes lastPointTick.
						if (GameCanvas.lastPointTick != GameCanvas.tick && GameCanvas.tick - GameCanvas.lastPointTick < 36 || GameCanvas.pendingPoints == 0) {
							GameCanvas.pendingPoints++;
							GameCanvas.lastPointTick = GameCanvas.tick;
						}
					}
				}
			}

			if (rem != 0) {
				GameCanvas.pendingPoints = rem;
				GameCanvas.lastPointTick = GameCanvas.tick;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
