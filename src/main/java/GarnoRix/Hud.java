/*
 * Draws the player's status strip and the map overlays on top of the parent's drawing. The
 * constructor pre-renders a card background, and drawHud copies it through renderCard each time
 * before writing the hero's mana, health, coins and selected item count; tick slides the strip up
 * and back down. The "draw" pass of paint shows the range rings and status panel of
 * GarnoRix.pendingActor, the minimap and a message box. GarnoRix.totalTime works as a message
 * code: while messageTimer is 0 a draw pass acts on it, moving to another code, closing the
 * message or tearing down the level.
 */
package GarnoRix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hud extends Actor2 {

	/**
	 * Raised on every tick; once it passes 25 while raised, the strip starts to sink.
	 */
	public int frameCount = 1;
	/**
	 * Start position for the text page, taken from menuLayout[0] when a message has more to show.
	 */
	public int scrollOffset = 0;
	/**
	 * Records the panel's top edge whenever selectedIndex is -1.
	 */
	public int popupY = 5;

	/**
	 * Rendered once in the constructor, so each renderCard call only copies it and adds the item
	 * image.
	 */
	public Image cardBackground;
	public Dimension cursorPosition = GarnoRix.emptySize;

	/**
	 * 0 lets the next draw pass act on totalTime; 1 keeps the current page on screen.
	 */
	public long messageTimer = 0;

	public boolean waiting = false;

	public void renderCardBackground() {
		Graphics g = cardBackground.getGraphics();
		int w = cardBackground.getWidth(), h = cardBackground.getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(119, 136, 68);
		g.fillRect(0, 0, w, h);
		g.setColor(88, 102, 44);
		// The inner frame is inset by one pixel inside the outer rounded border, matching the
		// panel style used in paint.
		g.drawRoundRect(1, 1, w - 2, h - 3, 3, 3);
		g.setColor(153, 153, 136);
		g.drawRoundRect(0, 0, w, h, 6, 6);
		g.drawImage(GarnoRix.itemImages[0], 4, 4, g.TOP | g.LEFT);
		g.drawImage(GarnoRix.itemImages[2], 4, 15, g.TOP | g.LEFT);
		g.drawImage(GarnoRix.itemImages[1], w - 15, 5, g.TOP | g.LEFT);
		g.drawImage(GarnoRix.itemImages[3], w - 15, 16, g.TOP | g.LEFT);
	}

	public void renderCard() {
		Graphics g = image.getGraphics();
		g.drawImage(cardBackground, 0, 0, g.TOP | g.LEFT);

		if (GarnoRix.hero.selectedItem != null) {
			// Centres the item image horizontally: on a 176-pixel strip a 16-pixel image starts at
			// x 80.
			int px = size.width / 2 - GarnoRix.groundImages[GarnoRix.hero.selectedItem.type].getWidth() / 2;
			g.drawImage(GarnoRix.groundImages[GarnoRix.hero.selectedItem.type], px, 7, g.TOP | g.LEFT);
		}

	}

	public void drawHud() {
		Actor hero = GarnoRix.hero;
		// Only a player-team hero has a strip.
		if (hero == null || hero.team != 0) {
			return;
		}

		//选中的物品用完时移除，并改选其后的物品
		if (hero.selectedItem != null && hero.selectedItem.amount == 0) {
			int k = hero.items.indexOf(hero.selectedItem);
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
		g.drawString(Integer.toString(hero.counter) + "/" + Integer.toString(hero.maxMana), 18, 6, g.TOP | g.LEFT);
		//显示血量
		g.setColor(0, 255, 0);
		g.drawString(Integer.toString(hero.currentHealth) + "/" + Integer.toString(hero.maxHealth), 18, 17, g.TOP | g.LEFT);
		//显示金钱
		g.setColor(0, 255, 255);
		g.drawString(Integer.toString(hero.coins), size.width - 25, 6, g.TOP | g.LEFT);
		//显示选中物品的数量
		if (hero.selectedItem != null) {
			// Counts are drawn for types below 3 and for all other types except 4 and 6.
			if (hero.selectedItem.type < 3) {
				String s = Integer.toString(hero.selectedItem.amount);
				int px = font.stringWidth(s);
				g.setColor(255, 0, 0);
				g.drawString(Integer.toString(hero.selectedItem.amount), size.width - 18 - px, 17, g.TOP | g.LEFT);
			} else if (hero.selectedItem.type != 4 && hero.selectedItem.type != 6) {
				String s = Integer.toString(hero.selectedItem.amount);
				int px = font.stringWidth(s);
				g.setColor(255, 0, 0);
				g.drawString(Integer.toString(hero.selectedItem.amount), size.width - 18 - px, 17, g.TOP | g.LEFT);
			}
		}
	}

	/**
	 * The strip spans the root width and is 30 pixels tall; it starts at the root height minus
	 * one, the same place where tick stops lowering it.
	 */
	public Hud() {
		tint[0] = 0;
		tint[1] = 0;
		tint[2] = 0;
		font = Font.getFont(0, 1, 8);
		size.width = GarnoRix.canvas.root.size.width;
		size.height = 30;
		position.height = GarnoRix.canvas.root.size.height - 1;
		image = Image.createImage(size.width, size.height);
		cardBackground = Image.createImage(size.width, size.height);
		renderCardBackground();
	}

	/**
	 * While waiting is set, the strip rises 3 pixels a frame until within 3 of its resting
	 * place. It holds until frameCount passes 25, then sinks back, and rate 0 marks it fully
	 * lowered.
	 */
	public void tick(Actor2 actor2, GameEvent gameEvent) {
		frameCount++;

		if (waiting) {
			// The resting place is parent height minus strip height, and rising stops within 3
			// pixels of it: with a parent 208 pixels tall, at y 181 or above.
			if (position.height <= parent.size.height - size.height + 3) {
				if (frameCount > 25) {
					waiting = false;
				}
			} else {
				position.height -= 3;
			}
		} else {
			position.height += 3;
			if (position.height >= parent.size.height - 1) {
				// rate 0 marks the strip as fully lowered.
				rate = 0;
			}
		}

	}

	public void paint(Actor2 actor2, String s, Graphics g) {

		if (s == "draw") {
			Graphics g1 = parent.graphics;
			Dimension mapSize = GarnoRix.mapSize;
			Dimension tileSize = GarnoRix.tileSize;

			Actor pendingActor = GarnoRix.pendingActor;
			// Overlays show only with a pending actor, a hero not on team 1, no message (totalTime
			// 0) and effects.rate at 0.
			if (pendingActor != null && GarnoRix.hero.team != 1 && GarnoRix.totalTime == 0 && GarnoRix.effects.rate == 0) {

				//如果选择的单位是敌人，绘制它的范围
				if (GarnoRix.stepPattern[2] == 0 && pendingActor.team == 1 && (!pendingActor.isHidden || GarnoRix.visitMarks[pendingActor.tilePos.width][pendingActor.tilePos.height] != 0)) {
					Actor com = GarnoRix.pendingActor; //单位
					//绘制范围圈
					g1.setColor(255, 255, 0);
					int g0 = 0;
					// Bounding box of a circle radius tiles across, centred on the actor: with
					// radius 5 and 16-pixel tiles it is 160 pixels wide, starting 80 left of the
					// centre.
					g1.drawArc(com.position.width - com.radius * tileSize.width + com.size.width / 2, com.position.height - com.radius * tileSize.height + com.size.height / 2, com.radius * (2 * tileSize.width), com.radius * (2 * tileSize.height), g0, 360);
					//绘制攻击方向
					g1.setColor(0, 255, 0);
					Dimension pos = new Dimension(com.position.width + com.size.width / 2, com.position.height + com.size.height / 2 - 2);
					// Codes 4 and 8 draw a vertical line and 2 and 1 a horizontal one; g0 becomes
					// the start angle of the half circle below, staying 0 for any other code.
					switch (com.direction) {
						case 4:
							g0 = 90;
							g1.drawLine(pos.width, pos.height - com.attackRange * tileSize.height, pos.width, pos.height + com.attackRange * tileSize.height);
							break;
						case 8:
							g0 = 270;
							g1.drawLine(pos.width, pos.height - com.attackRange * tileSize.height, pos.width, pos.height + com.attackRange * tileSize.height);
							break;
						case 2:
							g0 = 180;
							g1.drawLine(pos.width - com.attackRange * tileSize.width, pos.height, pos.width + com.attackRange * tileSize.width, pos.height);
							break;
						case 1:
							g0 = 0;
							g1.drawLine(pos.width - com.attackRange * tileSize.width, pos.height, pos.width + com.attackRange * tileSize.height, pos.height);
							break;
					}
					g1.drawArc(com.position.width - com.attackRange * tileSize.width + com.size.width / 2, com.position.height - com.attackRange * tileSize.height + com.size.height / 2, com.attackRange * (2 * tileSize.width), com.attackRange * (2 * tileSize.height), g0, 180);
				}

				//绘制所选单位的状态面板
				int ry = font.getHeight() + 2;
				int rw = Math.max(60, font.stringWidth(pendingActor.name) + 34);
				int rx = parent.size.width - rw - 5;
				int py = 5;

				//面板与光标重叠时移到光标下方
				if (GarnoRix.audio.position.width + 16 > rx && GarnoRix.audio.position.height < ry * 3 + 21) {
					py = GarnoRix.audio.position.height + GarnoRix.audio.size.height + 7;

				}
				// -1 means the panel uses its computed top, which is recorded in popupY; any other
				// value is used as the panel's top directly.
				if (GarnoRix.selectedIndex == -1) {
					popupY = py;
				} else {
					py = GarnoRix.selectedIndex;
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
				g.drawImage(GarnoRix.itemImages[0], rx, py + 18, g.TOP | g.LEFT);
				g.drawImage(GarnoRix.itemImages[2], rx, py + 18 + ry, g.TOP | g.LEFT);
				g.drawImage(GarnoRix.itemImages[1], rx, py + 18 + ry * 2, g.TOP | g.LEFT);

				g.setColor(255, 255, 0);
				g.drawString(Integer.toString(pendingActor.counter) + "/" + Integer.toString(pendingActor.maxMana), rx + 14, py + 18, g.TOP | g.LEFT);
				g.setColor(0, 255, 0);
				g.drawString(Integer.toString(pendingActor.currentHealth) + "/" + Integer.toString(pendingActor.maxHealth), rx + 14, py + 18 + ry, g.TOP | g.LEFT);
				g.setColor(0, 255, 255);
				g.drawString(Integer.toString(pendingActor.coins), rx + 14, py + 18 + ry * 2, g.TOP | g.LEFT);

			}

			//绘制地图信息
			if (GarnoRix.showMinimap) {

				// Each tile becomes a 3-pixel square, drawn from (7, 7).
				int i = 3;
				g.setColor(0, 0, 0);
				g.fillRoundRect(7, 7, GarnoRix.mapSize.width * i, GarnoRix.mapSize.height * i, 6, 6);
				byte[][] visitMarks = GarnoRix.visitMarks;
				byte[] visitRow;
				byte[][]tileMap = GarnoRix.tileMap;
				byte[] tileRow;

				//绘制小地图
				for (int x = 0; x < mapSize.width; x++) {
					visitRow = visitMarks[x];
					tileRow = tileMap[x];
					for (int y = 0; y < mapSize.height; y++) {

						// Only tiles with a visit mark of 1 are drawn, unless pauseFlag is set.
						if (visitRow[y] == 1 || GarnoRix.pauseFlag) {
							byte color = tileRow[y];
							// Codes below 90 and code 124 are red-brown, 125 is red (or panel
							// colour if that enemy is hidden), 126 is green and 127 is panel
							// colour.
							if (color < 90 || color == 124) {
								g.setColor(163, 44, 0);
							}
							switch (color) {
								case 125:
									if (GameUtils.findActor(x, y, parent.children).isHidden) {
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
				g.drawRoundRect(6, 6, mapSize.width * i + 1, mapSize.height * i + 1, 3, 3);
				g.setColor(153, 153, 136);

				g.drawRoundRect(5, 5, mapSize.width * i + 3, mapSize.height * i + 3, 6, 6);
				Dimension size = parent.size;

				// 绘制小地图框
				g.setColor(255, 255, 0);
				// Converts the camera offset to tiles and scales it by 3: an emptySize.width of
				// -64 with 16-pixel tiles puts the left edge at 3 * 4 + 5 = 17.
				g.drawRect(-(GarnoRix.emptySize.width / tileSize.width) * i + 5, -(GarnoRix.emptySize.height / tileSize.height) * i + 5, size.width / tileSize.width * i, size.height / tileSize.height * i);
			}

			// With no message and a player-team hero, nothing more is drawn; a team 1 hero with
			// totalTime 0 gets the clock box below.
			if (GarnoRix.totalTime <= 0 && GarnoRix.hero.team != 1) {
				return;
			}
			String text = "";
			switch (GarnoRix.totalTime) {
				case 1:
					text = GarnoRix.texts[0];
					break;
				case 2:
					if (GarnoRix.startRow == 0 || GarnoRix.mapVariant != 0) {
						text = GarnoRix.texts[1];
					} else {
						text = GarnoRix.texts[40];
					}
					break;
				case 3:
					text = GarnoRix.pendingText;
					break;
				case 4:
					text = GarnoRix.texts[2];
					break;
				case 5:
					text = GarnoRix.texts[3];
					break;
				case 6:
					text = GarnoRix.texts[4];
					break;
				case 7:
					text = GarnoRix.texts[5];
					break;
				case 8:
					text = GarnoRix.texts[6];
					break;
				case 9:
					text = "";
					// A pending text wins, then texts[3] while the menu is open, then texts[6]
					// when maxLayer is -1; otherwise the message state is cleared and no text is
					// shown.
					if (GarnoRix.pendingText != null) {
						text = GarnoRix.pendingText;
					} else if (GarnoRix.menuOpen && GarnoRix.maxLayer != -1) {
						text = GarnoRix.texts[3];
					} else if (GarnoRix.maxLayer == -1) {
						text = GarnoRix.texts[6];
					} else {
						messageTimer = 0;
						GarnoRix.totalTime = 0;
					}
					break;
				case 0:
					int px = parent.size.width / 2 - 26 / 2;
					g.setColor(119, 136, 68);
					g.fillRoundRect(px, 6, 26, 26, 6, 6);
					g.setColor(88, 102, 44);
					g.drawRoundRect(px + 1, 7, 24, 24, 3, 3);
					g.setColor(153, 153, 136);
					g.drawRoundRect(px, 6, 26, 26, 6, 6);
					g.drawImage(GarnoRix.clockImage, px + 5, 12, GarnoRix.canvas.anchor);

					return;
				default:
					break;
			}

			// State changes happen only here, while messageTimer is 0; each branch that returns
			// leaves the new totalTime for the next pass.
			if (messageTimer == 0) {
				// Code 1 closes, clears the last key and calls handleMenu(11).
				if (GarnoRix.totalTime == 1) {
					GarnoRix.totalTime = 0;
					GarnoRix.canvas.lastKey = 0;
					GarnoRix.canvas.lastKeyType = 0;
					GameUtils.handleMenu(11);
					return;
				}
				// Code 9 goes to 5 when the menu is open, its text is not texts[3] and maxLayer is
				// not -1, or to 8 when maxLayer is -1 and a text is pending; otherwise it closes
				// the menu and falls through.
				if (GarnoRix.totalTime == 9) {
					messageTimer = 1;
					if (GarnoRix.menuOpen && text != GarnoRix.texts[3] && GarnoRix.maxLayer != -1) {
						GarnoRix.totalTime = 5;
						return;
					}
					if (GarnoRix.maxLayer == -1 && GarnoRix.pendingText != null) {
						GarnoRix.totalTime = 8;
						return;
					}
					messageTimer = 0;
					GarnoRix.menuOpen = false;
				}
				// Code 5 closes the menu, and when maxLayer is -1 it goes on to code 8.
				if (GarnoRix.totalTime == 5) {
					GarnoRix.menuOpen = false;
					if (GarnoRix.maxLayer == -1) {
						messageTimer = 1;
						GarnoRix.totalTime = 8;
						return;
					}
				}
				// Code 2 releases the level's arrays and hero before gc, then shows either the win
				// screen or the menu, or saves progress and returns to the background.
				if (GarnoRix.totalTime == 2) {
					GarnoRix.totalTime = 0;
					GarnoRix.canvas.lastKey = 0;
					GarnoRix.canvas.lastKeyType = 0;
					GarnoRix.tileMap = null;
					GarnoRix.itemLayer = null;
					GarnoRix.entityData = null;
					GarnoRix.visitMarks = null;
					GarnoRix.actors = null;
					GarnoRix.digitImages = null;
					GarnoRix.hero = null;
					GarnoRix.showMinimap = false;
					System.gc();
					if (GarnoRix.mapVariant == 0) {
						GarnoRix.totalTime = 0;
						GarnoRix.canvas.lastKey = 0;
						GarnoRix.canvas.lastKeyType = 0;
						if (GarnoRix.startRow == 0) {
							GarnoRix.checkpointText = GarnoRix.texts[7];
							GarnoRix.pendingReload = true;
							GarnoRix.menuState = 8;
							GameUtils.drawBackground("win");
						} else {
							GameUtils.handleMenu(11);
						}
					} else {
						if (GarnoRix.startRow == 0) {
							// mapVariant is kept in stepPattern[3] before players and options are
							// saved.
							GarnoRix.stepPattern[3] = (byte) GarnoRix.mapVariant;
							GameUtils.savePlayers();
							GameUtils.saveOptions();
						}
						GameUtils.drawBackground("background");
						GarnoRix.pendingReload = true;
						GarnoRix.menuState = 1;
					}
					return;
				}
				// Code 3 keeps paging while menuLayout[0] is not -1; every other code closes here,
				// and all except 6 also run checkLevelComplete.
				if (GarnoRix.totalTime != 3 || GarnoRix.menuLayout[0] == -1) {
					scrollOffset = 0;
					if (GarnoRix.totalTime != 6) {
						GarnoRix.totalTime = 0;
						GameUtils.checkLevelComplete();
					} else {
						GarnoRix.totalTime = 0;
					}
					return;
				}
				//还有下一页时从该位置继续显示
				scrollOffset = GarnoRix.menuLayout[0];
				messageTimer = 1;
			}
			// An empty text resets messageTimer so the next pass acts on the code again.
			if (text.length() == 0) {
				messageTimer = 0;
				return;
			}
			text = new StringBuffer().append(text).append(" ^/ ^/ ").toString();//向text追加字串
			Dimension size = parent.size;
			// The first call, placed at the bottom edge, yields the page layout (scroll position,
			// width, height), which sizes and centres the box; the second call draws the text
			// inside it.
			GarnoRix.menuLayout = GameUtils.drawTextPage(g, 4, size.height, text, 0xFFFFFF, scrollOffset, false);
			//menuLayout[0] = 滚动位置
			//menuLayout[1] = 宽
			//menuLayout[2] = 高
			Dimension pos = new Dimension(Math.max(4, size.width / 2 - GarnoRix.menuLayout[1] / 2), size.height / 2 - GarnoRix.menuLayout[2] / 2);
			// A message that has just closed this pass is drawn with its box at the top of the
			// screen.
			if (GarnoRix.totalTime == 0) {
				pos.height = 5;
			}
			g.setColor(119, 136, 68);
			g.fillRoundRect(pos.width - 4, pos.height - 5, GarnoRix.menuLayout[1] + 4, GarnoRix.menuLayout[2] + 7, 6, 6);
			g.setColor(88, 102, 44);
			g.drawRoundRect(pos.width - 3, pos.height - 4, GarnoRix.menuLayout[1] + 2, GarnoRix.menuLayout[2] + 5, 3, 3);
			g.setColor(153, 153, 136);
			g.drawRoundRect(pos.width - 4, pos.height - 5, GarnoRix.menuLayout[1] + 4, GarnoRix.menuLayout[2] + 7, 6, 6);
			GameUtils.drawTextPage(g, pos.width, pos.height, text, 0xFFFFFF, scrollOffset, false);
		}
	}
}
