/*
 * Models one map unit and drives its per-frame display. The constructor turns a tile column and
 * row into a pixel offset, stamps the team's cell code into GarnoRix.tileMap and picks the player
 * or enemy frame set. paint is called with a pass name. The "show" pass syncs the screen position,
 * refreshes isHidden for enemies and runs the popup timer; when a -2 popup ends, the actor is
 * swapped for a death effect in its parent's child list. The "draw" pass renders the popup and
 * picks the frame image, and setSelected makes the actor GarnoRix.hero.
 */
package GarnoRix;

import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 角色,或者说是怪
 */

public class Actor extends Actor2 {

	/**
	 * -1 sets a horizontal flip in paint and 1 clears it; 0 leaves the previous flip in place.
	 */
	public int dirX = 0; //面朝方向
	public int dirY = 0;
	/**
	 * Indexed by baseFrame + frameOffset; index 13 is the stunned image.
	 */
	public Image[] frames;
	public Dimension drawOffset;
	public int frameOffset = 0;
	public int attackSpeed;
	public int baseFrame;
	public Dimension tilePos;
	public int anchor;
	/**
	 * 0 means no popup. -4 shows "+popupValue", -3 to -1 show fixed texts, and -2 also removes the
	 * actor when the popup ends. A positive value is shown negated, so 7 is drawn as "-7".
	 */
	public int popupType = 0;
	/**
	 * Counts frames from 0 to 20; the text rises one pixel a frame while its colour moves from red
	 * toward green, e.g. (195, 60, 0) at frame 10.
	 */
	public int popupTimer = 0;
	public int popupValue = 0;
	public Dimension stride;
	public Dimension stepCount;
	public Dimension moveOffset;
	public Vector buffs;
	public Vector pathCache = null;
	public Vector items;
	public Offset selectedItem = null;
	public boolean isSelected = false;
	public boolean isHidden;
	public int cooldown = 0;
	public int attackRange = 3;
	public int radius = 5;
	public Vector neighbors;
	public int moveTarget = 0; //index of the current waypoint in neighbors
	public int idleTimer = 0;
	public int direction = 0;
	public int team; //0是玩家1是敌人
	public int typeId;
	public String name;
	public int maxHealth;
	public int maxMana;
	public int currentHealth;
	public int counter;
	public int armor;
	public int level;
	public int coins;
	public int stunTime = 0;
	public boolean isSummoned;

	public void setSelected(boolean flag) {

		isSelected = flag;

		GarnoRix.hero = this;

		// Any actor becomes GarnoRix.hero whatever the flag. Mana is tested before the stun check,
		// so a stunned enemy with mana is still selected, with mana zeroed.
		if (team == 1 && counter != 0 && flag) {
			//如果处于眩晕状态，蓝就是0
			if (stunTime != 0) {
				counter = 0;
			}
			GameUtils.updateState(this);
		}
	}

	/**
	 * Integer division gives the tile index: an offset of 40 with 16-pixel tiles is tile 2.
	 */
	public int getTileX() {
		return offset.width / GarnoRix.tileSize.width;
	}

	public int getTileY() {
		return offset.height / GarnoRix.tileSize.height;
	}

	public void paint(Actor2 actor2, String s, Graphics g) {
		if (s == "show") {
			position.width = offset.width + drawOffset.width;
			position.height = offset.height + drawOffset.height;

			// Each enemy shown while selectedOption is below mobCount refreshes isHidden and
			// raises the counter, so no more than mobCount refreshes happen until the counter
			// drops again.
			if (team == 1 && GarnoRix.selectedOption < GarnoRix.mobCount) {
				//范围内没有相邻单位时隐藏
				if (GameUtils.findTargets(this, attackRange, 4).size() == 0 && !GarnoRix.pauseFlag) {
					isHidden = true;
				} else {
					isHidden = false;
				}
				GarnoRix.selectedOption++;
			}

			//飘字计时，满 20 帧结束
			if (popupType != 0) {
				popupTimer++;
				if (popupTimer == 20) {
					if (popupType == -2) {
						// The effect goes in at index 1 unless the item layer under the actor
						// holds 127, in which case it goes in at actorOffset; actorOffset then
						// grows by one for the added child, and the sort starts from there.
						int j1 = 1;
						//物品层为 127 时插入到 actorOffset 处
						if (GarnoRix.itemLayer[tilePos.width][tilePos.height] == 127) {
							j1 = GarnoRix.actorOffset;
						}
						//插入死亡动画
						parent.children.insertElementAt(new Effect(0, tilePos.width * GarnoRix.tileSize.width, tilePos.height * GarnoRix.tileSize.height, 0, 0, 0), j1);
						GarnoRix.actorOffset++;
						parent.children.removeElement(this);
						//如果死掉的是Hero
						if (GarnoRix.hero == this && GarnoRix.spawnCount > 1) {
							GameUtils.selectActor(parent.children, 0);
						}
						GameUtils.sortByX(parent.children, GarnoRix.actorOffset, 2);
					}
					//重置状态
					popupType = 0;
					popupTimer = 0;
				}
			}
		}

		if (s == "draw") {
			if (popupType != 0) {
				//绘制飘字
				g.setFont(font);
				g.setColor(255 - popupTimer * 6, 0 + popupTimer * 6, 0);
				if (popupType < 0) {
					String s1 = "";
					switch (popupType) {
						case -4:
							s1 = new StringBuffer().append("+").append(popupValue).toString();
							break;
						case -3:
							s1 = GarnoRix.texts[10];
							break;
						case -2:
							s1 = GarnoRix.texts[9];
							break;
						case -1:
							s1 = GarnoRix.texts[8];
							break;
					}
					int textWidth = font.stringWidth(s1);
					// This centres the text on the 16-pixel-wide actor: with a text width of 20 it
					// starts 2 pixels left of position.width.
					g.drawString(s1, position.width - textWidth / 2 + 8, position.height - 8 - popupTimer, anchor);
				} else {
					Graphics g1 = parent.graphics;
					g1.setColor(255 - popupTimer * 6, 0 + popupTimer * 6, 0);
					g1.fillArc(position.width + 3, position.height, 10, 16, 0, 360);
					g.drawString(Integer.toString(-popupType), position.width + 3, position.height - 8 - popupTimer, anchor);
				}
			}

			// The popup is drawn before this return, so hidden actors still show their popups.
			if (isHidden) {
				return;
			}

			int companionCharacter = baseFrame + frameOffset;

			switch (dirX) {
				case -1:
					alpha = DirectGraphics.FLIP_HORIZONTAL;
					break;
				case 1:
					alpha = 0;
					break;
			}
			if (stunTime != 0) {
				Graphics g1 = parent.graphics;
				g1.setColor(255 - popupTimer * 6, 0 + popupTimer * 6, 0);
				g1.fillArc(position.width, position.height + 3, 16, 12, 0, 360);
				companionCharacter = 13;
				alpha = 0;
			}
			image = frames[companionCharacter];
		}
	}

	public Actor() {
	}

	/**
	 * col and row are tile coordinates; col 3 with 16-pixel tiles gives offset.width 48.
	 */
	public Actor(int col, int row, int team, String name, int typeId) {

		this.typeId = typeId;
		this.team = team;
		stride = new Dimension(2, 2);
		stepCount = new Dimension(0, 0);
		moveOffset = new Dimension(0, 0);
		buffs = new Vector();
		size = new Dimension(16, 16);
		offset = new Dimension(GarnoRix.tileSize.width * col, GarnoRix.tileSize.height * row);
		tilePos = new Dimension(getTileX(), getTileY());
		// This shares the GarnoRix.emptySize object, so every actor's screen position follows that
		// one offset.
		drawOffset = GarnoRix.emptySize;
		// The constants are the system face, bold style and small size.
		font = Font.getFont(0, 1, 8);
		this.name = name;
		if (team == 0) {
			// Tile codes 126 and 125 mark player and enemy cells, and Hud reads them for the
			// minimap.
			GarnoRix.tileMap[tilePos.width][tilePos.height] = 126;
			frames = GarnoRix.playerImages;
			GameUtils.scanRange(this, attackRange);
		} else {
			GarnoRix.tileMap[tilePos.width][tilePos.height] = 125;
			frames = GarnoRix.enemyImages;
			// Enemies have no image until their first "draw" pass sets one.
			image = null;
		}
		GameUtils.runAction(this, new int[]{5, 8});

		isSummoned = false;
	}
}
