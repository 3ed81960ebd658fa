/**
 * 场景中的精灵对象，如球等
 */
public final class Token {

	/** 球的类型 */
	public int type;

	/**
	 * Positions are 8-bit fixed point (pixels times 256); width and height are in pixels.
	 */
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int color;

	/**
	 * 绘制深度，值小的先绘制，在 stepPosition 中可能被翻转为 50 - depth
	 */
	public int depth;

	/** 球来自哪个车道 */
	public int lane;

	/** 球当前所处状态： 0=传送带滑行中；1=在装载槽中 */
	public int state;

	/**
	 * Lane.removeMarked passes index to GameCanvas.popBall and skips balls whose index is -1.
	 */
	public int index;

	/** 为 true 时即使在装载槽中也绘制 */
	public boolean forceDraw;

	/** 是否已经发生了转向 */
	public boolean turned;

	/** 用于计算小球在装载槽中的位置 */
	public int prevX, prevY, savedX, savedY,
		/** 小球的当前及上一次状态标识 */
		pendingState, prevState, moves;

	public Token() {}

	/**
	 * 构造函数，用指定的球类型和车道位置初始化对象
	 *
	 * @param t 球类型
	 * @param l 球被放置的车道，取值0..3
	 */
	public Token(int t, int l) {
		type = t;
		lane = l;
		width = 20;
		height = 20;
		// Types without a case keep color 0.
		switch (type) {
			case 0:
				color = 0x79E900;
				break;
			case 1:
				color = 0x0264E9;
				break;
			case 2:
				color = 0xFEB300;
				break;
			case 3:
				color = 0xE30409;
				break;
			case 4:
				color = 0xFF00BA;
				break;
			case 5:
				color = 0x9300FE;
				break;
			case 6:
				color = 0xFFF6;
				break;
			case 7:
				color = 0x9DD30A;
				break;
			case 16:
				color = 0;
				break;
			case 17:
				color = 0xFFACE7;
				break;
			default:
				break;
		}

		// Start points are pixels scaled by 256. A lane outside 0..3 leaves the ball at (0, 0),
		// which draw skips.
		if (l == 0) {
			posX = (20 * 256);
			posY = (131 * 256);
		} else if (l == 1) {
			posX = (220 * 256);
			posY = (210 * 256);
		} else if (l == 2) {
			posX = (151 * 256);
			posY = (70 * 256);
		} else if (l == 3) {
			posX = (102 * 256);
			posY = (265 * 256);
		}
	}

	/** 移动一步 */
	public final void advance() {
		// 移动当前已经在传送带上的小球
		if (this.state == 0) {
			if (this.lane == 0) {
				// 已转向或越过转折点时斜向移动，否则沿车道直行
				if (turned || (this.posY >> 8) > 205) {
					turned = true;
					this.posX += GameCanvas.rollSpeed << 8;
					this.posY -= (GameCanvas.rollSpeed * 4 << 8) / 10;
				} else {
					this.posY += (GameCanvas.rollSpeed << 8);
				}
			} else if (this.lane == 1) {
				// 控制球移动
				if (turned || (this.posY >> 8) < 135) {
					turned = true;
					this.posX -= GameCanvas.rollSpeed << 8;
					this.posY += (GameCanvas.rollSpeed * 4 << 8) / 10;
				} else {
					this.posY -= (GameCanvas.rollSpeed << 8);
				}
			} else if (this.lane == 2) {
				// Lanes 2 and 3 use a 0.7 sideways ratio: rollSpeed 10 moves 2560 on the main axis
				// and (70 << 8) / 10 = 1792 across.
				if (turned || (this.posX >> 8) < 58) {
					turned = true;
					this.posY += (GameCanvas.rollSpeed << 8);
					this.posX += (GameCanvas.rollSpeed * 7 << 8) / 10;
				} else {
					this.posX -= (GameCanvas.rollSpeed << 8);
				}
			} else if (this.lane == 3) {
				// 控制小球继续移动
				if (turned || (this.posX >> 8) > 184) {
					turned = true;
					this.posY -= (GameCanvas.rollSpeed << 8);
					this.posX -= (GameCanvas.rollSpeed * 7 << 8) / 10;
				} else {
					this.posX += (GameCanvas.rollSpeed << 8);
				}
			}
		}
	}

	/**
	 * 球在装载槽中位置变化时临时取前后两次位置的中间值
	 */
	public final void stepPosition() {
		savedX = this.posX;
		savedY = this.posY;
		// Only on the first step after a loaded ball's position changes, posX becomes the midpoint
		// of the old and new x. posY becomes the y midpoint plus half of (new posX - prevX). depth
		// flips when pendingState switches between 1 and 3. savedX and savedY keep the real
		// target.
		if (this.state == 1 && (this.prevX != this.posX || this.prevY != this.posY)) {
			if (this.moves == 0) {
				this.posX = Math.abs(this.posX + this.prevX) / 2;
				this.posY = Math.abs(this.posY + this.prevY) / 2 + (this.posX - this.prevX) / 2;
				if (this.prevState == 3 && this.pendingState == 1 || this.prevState == 1 && this.pendingState == 3) {
					this.depth = 50 - this.depth;
				}
			}
			this.moves++;
		}
		this.prevState = this.pendingState;
	}

	/**
	 * 将当前球对象绘制到屏幕上
	 */
	public final void draw() {
		// Loaded balls are drawn only with forceDraw; the clip is reset to x 0..240, y 50..290
		// before and after.
		if (this.forceDraw || this.state != 1) {
			GameCanvas.gfx.setClip(0, 50, 240, 240);
			if (this.posX == 0 && this.posY == 0) return;
			// 只重绘当前球及周围的区域
			GameCanvas.gfx.setClip((this.posX >> 8) - this.width / 2, (this.posY >> 8) - this.height / 2, this.width, this.height);

			// Each type is a 20-pixel column in ballImage, so shifting the sheet left by type * 20
			// inside a one-ball clip shows only that frame; e.g. type 3 shifts by 60.
			int sheetX = this.type * 20;
			GameCanvas.gfx.drawImage(GameCanvas.ballImage, ((this.posX >> 8) - this.width / 2) - sheetX, (this.posY >> 8) - this.height / 2, 0);
			GameCanvas.gfx.setClip(0, 50, 240, 240);
		}
		// Restoring the saved position undoes stepPosition's midpoint, and recording prevX and
		// prevY lets the next stepPosition detect a move.
		if (this.moves >= 1) {
			this.posX = this.savedX;
			this.posY = this.savedY;
			this.moves = 0;
		}
		this.prevX = this.posX;
		this.prevY = this.posY;
	}
}
