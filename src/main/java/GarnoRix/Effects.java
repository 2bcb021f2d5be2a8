package GarnoRix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bottom strip showing the hero's mana, health, coins and selected item. Its "draw" paint also
 * renders the selected unit panel, minimap and message box.
 */
public class Effects extends Actor2 {

	public int frameCount = 1;
	public int scrollOffset = 0;
	public int popupY = 5;

	public Image cardBackground;
	public Dimension cursorPosition = GameMain.emptySize;

	public long messageTimer = 0;

	public boolean isClosing = false;

	public void renderCardBackground() {
		Graphics g = cardBackground.getGraphics();
		int w = cardBackground.getWidth(), h = cardBackground.getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(119, 136, 68);
		g.fillRect(0, 0, w, h);
		g.setColor(88, 102, 44);
		g.drawRoundRect(1, 1, w - 2, h - 3, 3, 3);
		g.setColor(153, 153, 136);
		g.drawRoundRect(0, 0, w, h, 6, 6);
		g.drawImage(GameMain.itemImages[0], 4, 4, g.TOP | g.LEFT);
		g.drawImage(GameMain.itemImages[2], 4, 15, g.TOP | g.LEFT);
		g.drawImage(GameMain.itemImages[1], w - 15, 5, g.TOP | g.LEFT);
		g.drawImage(GameMain.itemImages[3], w - 15, 16, g.TOP | g.LEFT);
	}

	public void renderCard() {
		Graphics g = image.getGraphics();
		g.drawImage(cardBackground, 0, 0, g.TOP | g.LEFT);

		if (GameMain.hero.selectedItem != null) {
			int px = size.x / 2 - GameMain.groundImages[GameMain.hero.selectedItem.type].getWidth() / 2;
			g.drawImage(GameMain.groundImages[GameMain.hero.selectedItem.type], px, 7, g.TOP | g.LEFT);
		}

	}

	public void drawHud() {
		Actor hero = GameMain.hero;
		if (hero == null || hero.team != 0) {
			return;
		}

		//选中的物品用完时移除，并改选其后的物品
		if (hero.selectedItem != null && hero.selectedItem.count == 0) {
			// The index is read before removal, and the next index wraps to 0 when it runs past
			// the end of the shortened list.
			int k = hero.items.indexOf(hero.selectedItem);
			k++;
			hero.items.removeElement(hero.selectedItem);
			if (hero.items.size() == 0) {
				hero.selectedItem = null;
			} else {
				if (k > hero.items.size() - 1) {
					k = 0;
				}
				hero.selectedItem = (Offset) hero.items.elementAt(k);
			}
		}

		Graphics g = image.getGraphics();
		renderCard();
		g.setFont(font);

		//显示魔法值
		g.setColor(255, 255, 0);
		g.drawString(Integer.toString(hero.currentMana) + "/" + Integer.toString(hero.maxMana), 18, 6, g.TOP | g.LEFT);
		//显示血量
		g.setColor(0, 255, 0);
		g.drawString(Integer.toString(hero.currentHealth) + "/" + Integer.toString(hero.maxHealth), 18, 17, g.TOP | g.LEFT);
		//显示金钱
		g.setColor(0, 255, 255);
		g.drawString(Integer.toString(hero.coins), size.x - 25, 6, g.TOP | g.LEFT);
		//显示选中物品的数量
		if (hero.selectedItem != null) {
			// Counts are shown for every item type except 4 and 6.
			if (hero.selectedItem.type < 3) {
				String s = Integer.toString(hero.selectedItem.count);
				int px = font.stringWidth(s);
				g.setColor(255, 0, 0);
				g.drawString(Integer.toString(hero.selectedItem.count), size.x - 18 - px, 17, g.TOP | g.LEFT);
			} else if (hero.selectedItem.type != 4 && hero.selectedItem.type != 6) {
				String s = Integer.toString(hero.selectedItem.count);
				int px = font.stringWidth(s);
				g.setColor(255, 0, 0);
				g.drawString(Integer.toString(hero.selectedItem.count), size.x - 18 - px, 17, g.TOP | g.LEFT);
			}
		}
	}

	public Effects() {
		tint[0] = 0;
		tint[1] = 0;
		tint[2] = 0;
		font = Font.getFont(0, 1, 8);
		size.x = GameMain.canvas.root.size.x;
		size.y = 30;
		// The strip starts one pixel above the bottom edge, out of view.
		position.y = GameMain.canvas.root.size.y - 1;
		image = Image.createImage(size.x, size.y);
		cardBackground = Image.createImage(size.x, size.y);
		renderCardBackground();
	}

	/**
	 * While isClosing is set, the strip rises 3 pixels a frame until within 3 of its resting
	 * place. It holds until frameCount passes 25, then sinks back, and rate 0 marks it fully
	 * lowered.
	 */
	public void tick(Actor2 actor2, GameEvent gameEvent) {
		frameCount++;

		if (isClosing) {
			if (position.y <= parent.size.y - size.y + 3) {
				if (frameCount > 25) {
					isClosing = false;
				}
			} else {
				position.y -= 3;
			}
		} else {
			position.y += 3;
			if (position.y >= parent.size.y - 1) {
				rate = 0;
			}
		}

	}

	public void paint(Actor2 actor2, String s, Graphics g) {

		// This compares by reference, so callers must pass the "draw" literal itself, not a built
		// string.
		if (s == "draw") {
			Graphics g1 = parent.graphics;
			Dimension mapSize = GameMain.mapSize;
			Dimension tileSize = GameMain.tileSize;

			Actor pendingActor = GameMain.pendingActor;
			// The unit panel is drawn only while no message is showing and the strip has fully
			// lowered (rate 0).
			if (pendingActor != null && GameMain.hero.team != 1 && GameMain.totalTime == 0 && ((Effects)GameMain.effects).rate == 0) {

				//如果选择的单位是敌人，绘制它的范围
				if (GameMain.stepPattern[2] == 0 && pendingActor.team == 1 && (!pendingActor.isHidden || GameMain.visitMarks[pendingActor.tilePos.x][pendingActor.tilePos.y] != 0)) {
					Actor com = GameMain.pendingActor; //单位
					//绘制范围圈
					g1.setColor(255, 255, 0);
					int g0 = 0;
					// This is a circle of radius tiles centred on the unit; with 16-pixel tiles
					// and radius 5 it is 160 pixels across.
					g1.drawArc(com.position.x - com.radius * tileSize.x + com.size.x / 2, com.position.y - com.radius * tileSize.y + com.size.x / 2, com.radius * (2 * tileSize.x), com.radius * (2 * tileSize.y), g0, 360);
					//绘制攻击方向
					g1.setColor(0, 255, 0);
					Dimension pos = new Dimension(com.position.x + com.size.x / 2, com.position.y + com.size.y / 2 - 2);
					// Direction sets the start angle of the half circle drawn below: 4 gives the
					// left half, 8 the right, 2 the lower and 1 the upper; any other value keeps 0
					// and draws no line.
					switch (com.direction) {
						case 4:
							g0 = 90;
							g1.drawLine(pos.x, pos.y - com.attackRange * tileSize.y, pos.x, pos.y + com.attackRange * tileSize.y);
							break;
						case 8:
							g0 = 270;
							g1.drawLine(pos.x, pos.y - com.attackRange * tileSize.y, pos.x, pos.y + com.attackRange * tileSize.y);
							break;
						case 2:
							g0 = 180;
							g1.drawLine(pos.x - com.attackRange * tileSize.x, pos.y, pos.x + com.attackRange * tileSize.x, pos.y);
							break;
						case 1:
							g0 = 0;
							g1.drawLine(pos.x - com.attackRange * tileSize.x, pos.y, pos.x + com.attackRange * tileSize.y, pos.y);
							break;
					}
					g1.drawArc(com.position.x - com.attackRange * tileSize.x + com.size.x / 2, com.position.y - com.attackRange * tileSize.y + com.size.x / 2, com.attackRange * (2 * tileSize.x), com.attackRange * (2 * tileSize.y), g0, 180);
				}

				//绘制所选单位的状态面板
				int ry = font.getHeight() + 2;
				// Width is at least 60, else the name width plus 34 for the portrait and margins.
				// Height is three stat rows plus 21 for the name row and padding.
				int rw = Math.max(60, font.stringWidth(pendingActor.name) + 34);
				int rx = parent.size.x - rw - 5;
				int py = 5;

				//面板与光标重叠时移到光标下方
				if (GameMain.audio.position.x + 16 > rx && GameMain.audio.position.y < ry * 3 + 21) {
					py = GameMain.audio.position.y + GameMain.audio.size.y + 7;

				}
				if (GameMain.selectedIndex == -1) {
					popupY = py;
				} else {
					py = GameMain.selectedIndex;
				}

				g.setColor(119, 136, 68);
				g.fillRoundRect(rx, py, rw, ry * 3 + 21, 6, 6);
				g.setColor(88, 102, 44);
				g.drawRoundRect(rx + 1, py + 1, rw - 2, ry * 3 + 19, 3, 3);
				g.setColor(153, 153, 136);
				g.drawRoundRect(rx, py, rw, ry * 3 + 21, 6, 6);

				g.setFont(font);
				rx += 4;
				py += 3;
				if (pendingActor.isSummoned == true || pendingActor.stunTime != 0) {
					g.drawImage(pendingActor.frames[13], rx - 2, py, g.TOP | g.LEFT);
				} else {
					g.drawImage(pendingActor.frames[2], rx - 2, py, g.TOP | g.LEFT);
				}
				g.setColor(255, 255, 255);
				g.drawString(pendingActor.name, rx + 16, py + 2, g.TOP | g.LEFT);
				//魔法 血量 钱
				g.drawImage(GameMain.itemImages[0], rx, py + 18, g.TOP | g.LEFT);
				g.drawImage(GameMain.itemImages[2], rx, py + 18 + ry, g.TOP | g.LEFT);
				g.drawImage(GameMain.itemImages[1], rx, py + 18 + ry * 2, g.TOP | g.LEFT);

				g.setColor(255, 255, 0);
				g.drawString(Integer.toString(pendingActor.currentMana) + "/" + Integer.toString(pendingActor.maxMana), rx + 14, py + 18, g.TOP | g.LEFT);
				g.setColor(0, 255, 0);
				g.drawString(Integer.toString(pendingActor.currentHealth) + "/" + Integer.toString(pendingActor.maxHealth), rx + 14, py + 18 + ry, g.TOP | g.LEFT);
				g.setColor(0, 255, 255);
				g.drawString(Integer.toString(pendingActor.coins), rx + 14, py + 18 + ry * 2, g.TOP | g.LEFT);

			}

			//绘制地图信息
			if (GameMain.showMinimap) {

				// Each tile is three pixels, inset by 7, so a 20 by 15 map takes 60 by 45 pixels.
				int i = 3;
				g.setColor(0, 0, 0);
				g.fillRoundRect(7, 7, GameMain.mapSize.x * i, GameMain.mapSize.y * i, 6, 6);
				byte[][] visitMarks = GameMain.visitMarks;
				byte[] visitRow;
				byte[][]tileMap = GameMain.tileMap;
				byte[] tileRow;

				//绘制小地图
				for (int x = 0; x < mapSize.x; x++) {
					visitRow = visitMarks[x];
					tileRow = tileMap[x];
					for (int y = 0; y < mapSize.y; y++) {

						if (visitRow[y] == 1 || GameMain.pauseFlag) {
							byte color = tileRow[y];
							// Actor writes codes 126 and 125 for player and enemy cells. A hidden
							// enemy is painted in the background colour so the minimap does not
							// reveal it.
							if (color < 90 || color == 124) {
								g.setColor(163, 44, 0);
							}
							switch (color) {
								case 125:
									if (GameUtils.actorAt(x, y, parent.children).isHidden) {
										g.setColor(119, 136, 68);
									} else {
										g.setColor(255, 0, 0);
									}
									break;
								case 126:
									g.setColor(0, 255, 0);
									break;
								case 127:
									g.setColor(119, 136, 68);
									break;
								default:
									break;
							}
							g.fillRect(x * i + 7, y * i + 7, i, i);
						}
					}
				}
				g.setColor(88, 102, 44);
				g.drawRoundRect(6, 6, mapSize.x * i + 1, mapSize.y * i + 1, 3, 3);
				g.setColor(153, 153, 136);

				g.drawRoundRect(5, 5, mapSize.x * i + 3, mapSize.y * i + 3, 6, 6);
				Dimension size = parent.size;

				// 绘制小地图框
				g.setColor(255, 255, 0);
				// emptySize serves as the map scroll offset here. It is converted to tiles, then
				// to 3-pixel cells, to outline the part of the map on screen.
				g.drawRect(-(GameMain.emptySize.x / tileSize.x) * i + 5, -(GameMain.emptySize.y / tileSize.y) * i + 5, size.x / tileSize.x * i, size.y / tileSize.y * i);
			}

			// The clock badge for case 0 is therefore reached only when the hero is on team 1.
			if (GameMain.totalTime <= 0 && GameMain.hero.team != 1) {
				return;
			}
			String text = "";
			switch (GameMain.totalTime) {
				case 1:
					text = GameMain.texts[0];
					break;
				case 2:
					if (GameMain.startRow == 0 || GameMain.mapVariant != 0) {
						text = GameMain.texts[1];
					} else {
						text = GameMain.texts[40];
					}
					break;
				case 3:
					text = GameMain.pendingText;
					break;
				case 4:
					text = GameMain.texts[2];
					break;
				case 5:
					text = GameMain.texts[3];
					break;
				case 6:
					text = GameMain.texts[4];
					break;
				case 7:
					text = GameMain.texts[5];
					break;
				case 8:
					text = GameMain.texts[6];
					break;
				case 9:
					text = "";
					if (GameMain.pendingText != null) {
						text = GameMain.pendingText;
					} else if (GameMain.menuOpen && GameMain.maxLayer != -1) {
						text = GameMain.texts[3];
					} else if (GameMain.maxLayer == -1) {
						text = GameMain.texts[6];
					} else {
						messageTimer = 0;
						GameMain.totalTime = 0;
					}
					break;
				case 0:
					int px = parent.size.x / 2 - 26 / 2;
					g.setColor(119, 136, 68);
					g.fillRoundRect(px, 6, 26, 26, 6, 6);
					g.setColor(88, 102, 44);
					g.drawRoundRect(px + 1, 7, 24, 24, 3, 3);
					g.setColor(153, 153, 136);
					g.drawRoundRect(px, 6, 26, 26, 6, 6);
					g.drawImage(GameMain.clockImage, px + 5, 12, GameMain.canvas.anchor);

					return;
				default:
					break;
			}

			// messageTimer 0 means the current message step is finished and the next state is
			// picked here; every path either returns or sets messageTimer to 1 before the box is
			// drawn.
			if (messageTimer == 0) {
				if (GameMain.totalTime == 1) {
					GameMain.totalTime = 0;
					GameMain.canvas.lastKey = 0;
					GameMain.canvas.lastKeyType = 0;
					GameUtils.changeState(11);
					return;
				}
				if (GameMain.totalTime == 9) {
					messageTimer = 1;
					// This compares references, so only the texts[3] object picked in the switch
					// matches, not a pendingText with equal content.
					if (GameMain.menuOpen && text != GameMain.texts[3] && GameMain.maxLayer != -1) {
						GameMain.totalTime = 5;
						return;
					}
					if (GameMain.maxLayer == -1 && GameMain.pendingText != null) {
						GameMain.totalTime = 8;
						return;
					}
					messageTimer = 0;
					GameMain.menuOpen = false;
				}
				if (GameMain.totalTime == 5) {
					GameMain.menuOpen = false;
					if (GameMain.maxLayer == -1) {
						messageTimer = 1;
						GameMain.totalTime = 8;
						return;
					}
				}
				// Level data and the hero are dropped before System.gc() so their memory can be
				// reclaimed before the next level or screen loads.
				if (GameMain.totalTime == 2) {
					GameMain.totalTime = 0;
					GameMain.canvas.lastKey = 0;
					GameMain.canvas.lastKeyType = 0;
					GameMain.tileMap = null;
					GameMain.itemLayer = null;
					GameMain.entityData = null;
					GameMain.visitMarks = null;
					GameMain.actors = null;
					GameMain.digitImages = null;
					GameMain.hero = null;
					GameMain.showMinimap = false;
					System.gc();
					if (GameMain.mapVariant == 0) {
						GameMain.totalTime = 0;
						GameMain.canvas.lastKey = 0;
						GameMain.canvas.lastKeyType = 0;
						if (GameMain.startRow == 0) {
							GameMain.checkpointText = GameMain.texts[7];
							GameMain.pendingReload = true;
							GameMain.menuState = 8;
							GameUtils.playTrack("win");
						} else {
							GameUtils.changeState(11);
						}
					} else {
						if (GameMain.startRow == 0) {
							GameMain.stepPattern[3] = (byte) GameMain.mapVariant;
							GameUtils.loadLevelData();
							GameUtils.loadLevelView();
						}
						GameUtils.playTrack("background");
						GameMain.pendingReload = true;
						GameMain.menuState = 1;
					}
					return;
				}
				// Type 3 keeps paging while menuLayout[0] is not -1; every other type ends here,
				// and only type 6 skips closeMenu.
				if (GameMain.totalTime != 3 || GameMain.menuLayout[0] == -1) {
					scrollOffset = 0;
					if (GameMain.totalTime != 6) {
						GameMain.totalTime = 0;
						GameUtils.closeMenu();
					} else {
						GameMain.totalTime = 0;
					}
					return;
				}
				//还有下一页时从该位置继续显示
				scrollOffset = GameMain.menuLayout[0];
				messageTimer = 1;
			}
			// Empty text clears messageTimer so the next frame runs the transitions above again.
			if (text.length() == 0) {
				messageTimer = 0;
				return;
			}
			text = new StringBuffer().append(text).append(" ^/ ^/ ").toString();//向text追加字串
			Dimension size = parent.size;
			font.getHeight();
			// The first pass starts at the parent's bottom edge only to fill menuLayout with
			// scroll position, width and height; the box is sized from those, and the second pass
			// draws the text inside it.
			GameMain.menuLayout = GameUtils.drawWrappedText(g, 4, size.y, text, 0xFFFFFF, scrollOffset, false);
			//menuLayout[0] = 滚动位置
			//menuLayout[1] = 宽
			//menuLayout[2] = 高
			Dimension pos = new Dimension(Math.max(4, size.x / 2 - GameMain.menuLayout[1] / 2), size.y / 2 - GameMain.menuLayout[2] / 2);
			if (GameMain.totalTime == 0) {
				pos.y = 5;
			}
			g.setColor(119, 136, 68);
			g.fillRoundRect(pos.x - 4, pos.y - 5, GameMain.menuLayout[1] + 4, GameMain.menuLayout[2] + 7, 6, 6);
			g.setColor(88, 102, 44);
			g.drawRoundRect(pos.x - 3, pos.y - 4, GameMain.menuLayout[1] + 2, GameMain.menuLayout[2] + 5, 3, 3);
			g.setColor(153, 153, 136);
			g.drawRoundRect(pos.x - 4, pos.y - 5, GameMain.menuLayout[1] + 4, GameMain.menuLayout[2] + 7, 6, 6);
			GameUtils.drawWrappedText(g, pos.x, pos.y, text, 0xFFFFFF, scrollOffset, false);
		}
	}
}
