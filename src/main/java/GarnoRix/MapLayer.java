/*
 * Camera and background actor that turns key events into hero commands, walks the hero one stride
 * per tick and tiles the visible map. onEvent acts only while GarnoRix.hero is team 0 and
 * selected, and it returns the event unchanged. tick advances the current step and, when the step
 * ends, charges the hero's counter and updates tileMap. paint clamps scroll to the map and draws
 * GarnoRix.baseTile over the view.
 */
package GarnoRix;

import javax.microedition.lcdui.Graphics;

public class MapLayer extends Actor2 {
	public Dimension scroll;
	/**
	 * Background tiles are stepped at twice the tile size in each direction.
	 */
	public int tileWidth;
	public int tileHeight;
	public int stepDelay;
	
	public static int viewWidth;
	public static int viewHeight;

	public MapLayer() {
		super();
		offset=new Dimension(0,0);
		size=GarnoRix.canvas.root.size;
		stepDelay=20;
		tint[0]=0x00;tint[1]=0xff;tint[2]=0x00;
		// The scroll object is shared with GarnoRix.emptySize rather than copied, so scrolling
		// changes that shared value too.
		scroll=GarnoRix.emptySize;
		tileWidth=GarnoRix.tileSize.width*2;
		tileHeight=GarnoRix.tileSize.height*2;
		// Draws straight into the root off-screen buffer; image stays null, so renderFrame adds
		// nothing after paint.
		this.graphics=GarnoRix.canvas.root.graphics;
	}

	public GameEvent onEvent(Actor2 origin, GameEvent event) {
		Actor hero=GarnoRix.hero;
		if(hero.team==0&&hero.isSelected) {
			//Key pressed or repeated
			if(event.type==2||event.type==4) {
				// Keys '9' and '0' are ignored while messageTimer is nonzero.
				if(GarnoRix.effects.messageTimer==0)
					switch(event.code) {
						case '9':
							GarnoRix.showMinimap=!GarnoRix.showMinimap;
							break;
						///Cycle the selected item, or start waiting
						case '0':
							GarnoRix.effects.frameCount=0;
							if(GarnoRix.effects.waiting&&hero.selectedItem!=null) {
								// Moves to the next item with wrap-around: with three items and
								// the third one selected, id becomes 3, which exceeds 2, so it
								// returns to 0.
								int id=hero.items.indexOf(hero.selectedItem)+1;
								if(id>hero.items.size()-1)
									id=0;
								hero.selectedItem=(Offset)(hero.items.elementAt(id));
								GarnoRix.effects.drawHud();
								GameUtils.moveCursor(GarnoRix.audio.cursorTile.width,GarnoRix.audio.cursorTile.height);
							}
							else {
								// Without a selected item, or when not yet waiting, '0' only sets
								// waiting and starts effects ticking at rate 20.
								GarnoRix.effects.waiting=true;
								GarnoRix.effects.rate=20;
							}
							break;
					}
				// The remaining commands apply only while this layer's rate is 0, so only while
				// run() is not ticking it.
				if(rate==0) {
					if(GarnoRix.effects.messageTimer==0)
						switch(event.code) {
							///Left soft key
							case -6:
								// The left soft key clears the timers and revives units. It
								// selects actor 1 unless no mobs remain and spawnCount exceeds 1;
								// in that case it selects actor 0, and only for a team 1 hero. It
								// then returns at once.
								GarnoRix.totalTime=0;
								GarnoRix.counter=0;
								if(GarnoRix.levelLoaded) {
									GarnoRix.levelLoaded=false;
									GarnoRix.pauseFlag=false;
									GarnoRix.selectedOption=0;
								}
								GameUtils.reviveUnits();
								if(GarnoRix.mobCount==0&&GarnoRix.spawnCount>1) {
									if(GarnoRix.hero.team==1) {
										GameUtils.selectActor(GarnoRix.canvas.root.children,0);
									}
									GarnoRix.pauseFlag=false;								
								}
								else 
									GameUtils.selectActor(GarnoRix.canvas.root.children,1);
									
								GarnoRix.effects.drawHud();
								GameUtils.moveCursor(GarnoRix.audio.cursorTile.width,GarnoRix.audio.cursorTile.height);
								return event;
							case '*':
								if(GarnoRix.spawnCount>1) {
									GarnoRix.effects.frameCount=1;
									if(GarnoRix.levelLoaded) {
										GarnoRix.levelLoaded=false;
										GarnoRix.pauseFlag=false;
										GarnoRix.selectedOption=0;
									}
									GameUtils.selectActor(parent.children,0);
								}
								break;
							case '#':{
								// '#' needs team 0, no stun and a counter above 1. It costs 2 only
								// while mobCount is nonzero, flips isSummoned, runs action 5 with
								// the hero's direction and re-renders at once.
								if(hero.team!=0||hero.stunTime!=0||hero.counter<=1)
									break;
								if(GarnoRix.mobCount!=0)
									hero.counter-=2;
								hero.isSummoned=!hero.isSummoned;
								GarnoRix.effects.drawHud();
								int[] data={5,hero.direction};
								GameUtils.runAction(hero,data);
								GarnoRix.canvas.renderFrame(GarnoRix.canvas.currentGraphics);
							}
							break;
						}
					// This switch runs even while a message shows; '2' and '8' still clear waiting
					// then, while '4' and '6' do nothing.
					switch(event.code) {
						case -1:
						case '2':{
							GarnoRix.effects.waiting=false;
							if(GarnoRix.effects.messageTimer==0)
								GameUtils.moveCursor(GarnoRix.audio.cursorTile.width,GarnoRix.audio.cursorTile.height - 1);
						}
						break;
						case -5:
						case '5':{
							GarnoRix.effects.waiting=false;
							Cursor player=GarnoRix.audio;
							int targetCol=GarnoRix.audio.cursorTile.width;
							int targetRow=GarnoRix.audio.cursorTile.height;
							Dimension targetArea=GarnoRix.mapSize;
							// Fire is ignored while the hero is mid-step (either stepCount is
							// nonzero) or while selectedIndex is 1 or less.
							if(hero.stepCount.width!=0||hero.stepCount.height!=0||player.selectedIndex<=1)
								break;
							if(hero.stunTime!=0) {
								// A stunned hero only raises a message; cursor keys stay blocked
								// while messageTimer is nonzero, and a fire press in GameCanvas
								// clears it.
								GarnoRix.totalTime=7;
								GarnoRix.effects.messageTimer=1;
								break;
							}
							// On tile value 126 with an item selected, type 3 runs action 2 on the
							// target. Type 4, or type 5 when selectedIndex is 5, needs an amount
							// above 0 and a counter above 5, and costs 6 while mobs remain.
							if(GarnoRix.tileMap[targetCol][targetRow]==126&&hero.selectedItem!=null) {
								if(hero.selectedItem.type==3) {
									int[] data={2,targetCol,targetRow};
									GameUtils.runAction(hero,data);
								}
								else
									if(hero.selectedItem.type==4||(hero.selectedItem.type==5&&player.selectedIndex==5)) {	
										if(hero.selectedItem.type==5&&!GarnoRix.pauseFlag)
											GarnoRix.levelLoaded=true;
										if(hero.selectedItem.amount>0&&hero.counter>5) {
											GarnoRix.pauseFlag=true;
											GarnoRix.selectedOption=0;
											if(GarnoRix.mobCount!=0)
												hero.counter-=6;
											GarnoRix.effects.drawHud();
											GameUtils.moveCursor(targetCol,targetRow);
										}
									}
							}
							else
								if(player.selectedIndex==2) {
									int[] data={1,targetCol,targetRow};
									GameUtils.runAction(hero,data);
								}
								else {
									//Not enough energy to move
									if(hero.counter==0||(hero.isSummoned&&hero.counter<2))
										break;
									//Discard previous route
									hero.buffs.removeAllElements();
									// A summoned hero needs a counter of at least 2, the amount
									// tick charges per summoned step. On success the camera
									// follows the hero if it is outside the parent's rectangle.
									boolean success=GameUtils.buildPathTo(hero,targetCol,targetRow);
									if(success) {
										if(!GameUtils.intersects(hero.position,hero.size,parent.position,parent.size)) {
											player.followCamera=true;
											GameUtils.centerCamera(hero);
										}
										if(GarnoRix.levelLoaded) {
											GarnoRix.levelLoaded=false;
											GarnoRix.pauseFlag=false;
											GarnoRix.selectedOption=0;
										}
										GameUtils.applyTileAction(hero);
									}
								}
						}
						break;
						case -2:
						case '8':{
							GarnoRix.effects.waiting=false;
							if(GarnoRix.effects.messageTimer==0)
								GameUtils.moveCursor(GarnoRix.audio.cursorTile.width,GarnoRix.audio.cursorTile.height + 1);
						}
						break;
						case -3:
						case '4':{
							if(GarnoRix.effects.messageTimer==0) {
								GarnoRix.effects.waiting=false;
								GameUtils.moveCursor(GarnoRix.audio.cursorTile.width - 1,GarnoRix.audio.cursorTile.height);
							}
						}
						break;
						case -4:
						case '6':{
							if(GarnoRix.effects.messageTimer==0) {
								GarnoRix.effects.waiting=false;
								GameUtils.moveCursor(GarnoRix.audio.cursorTile.width + 1,GarnoRix.audio.cursorTile.height);
							}
						}
						break;
						default:
							break;
					}
				}
			}
		}
		return event;
	}

	public void tick(Actor2 origin, GameEvent event) {
		Actor hero=GarnoRix.hero;
		if(!hero.isSelected)
			return;
		int stepX,stepY;

		// Ticks the current move needs: a moveOffset.width of 16 with a stride.width of 4 gives 4,
		// so dirX is cleared once stepCount.width reaches 4.
		stepX=hero.moveOffset.width / hero.stride.width;
		stepY=hero.moveOffset.height / hero.stride.height;
		if(hero.stepCount.width==stepX)
			hero.dirX=0;
		if(hero.stepCount.height==stepY)
			hero.dirY=0;
		///check end of sequence
		if((hero.stepCount.width==stepX&&hero.stepCount.height==stepY)||hero.counter==0) {
			if(hero.isSummoned)
				hero.counter=Math.max(0,hero.counter-2);
			else
				hero.counter=Math.max(0,hero.counter-1);
			// After the charge above (2 when summoned, else 1, never below 0), the step counters
			// and offsets reset for the next step.
			hero.stepCount.width=0;
			hero.stepCount.height=0;
			hero.moveOffset.width=0;
			hero.moveOffset.height=0;
			if(hero.team==0) {
				GameUtils.scanRange(hero,hero.attackRange);
			}
			if(hero.counter==0)
				hero.buffs.removeAllElements();
			// pathCache must hold at least one entry here, or removeElementAt throws.
			hero.pathCache.removeElementAt(hero.pathCache.size() - 1);
			// The tile the hero left becomes 127; the new tile becomes 126 for team 0 and 125
			// otherwise.
			GarnoRix.tileMap[hero.tilePos.width][hero.tilePos.height]=127;
			hero.tilePos=new Dimension(hero.getTileX() , hero.getTileY());
			if(hero.team==0)
				GarnoRix.tileMap[hero.tilePos.width][hero.tilePos.height]=126;
			else
				GarnoRix.tileMap[hero.tilePos.width][hero.tilePos.height]=125;
			GarnoRix.selectedOption=0;
			GameUtils.applyTileAction(hero);
			GarnoRix.effects.drawHud();
		 	// When run() drives tick, rate is positive on entry, so this branch runs only if a
		 	// call above set it to 0; with no mobs left the counter refills to maxMana.
		 	if(rate==0) {
				if(GarnoRix.mobCount==0)
					hero.counter=hero.maxMana;
				return;
			}
		}
		// Each tick moves the hero one stride; frameOffset cycles through 1 to attackSpeed while
		// the hero moves.
		hero.offset.width+=hero.dirX * hero.stride.width;
		hero.offset.height+=hero.dirY * hero.stride.height;
		if(hero.dirY!=0||hero.dirX!=0) {
			hero.frameOffset++;
			if(hero.frameOffset>hero.attackSpeed)
				hero.frameOffset=1;
		}
		if(hero.dirX!=0) {
			hero.stepCount.width++;
		}
		if(hero.dirY!=0) {
			hero.stepCount.height++;
		}
		if(GarnoRix.audio.followCamera) {
			///Scroll along with the hero
			if(GarnoRix.pauseFlag||hero.team==0) {
				// Scroll moves opposite to the hero so the view keeps pace; this needs
				// followCamera and either pauseFlag or team 0.
				scroll.width-=hero.dirX * hero.stride.width;
				scroll.height-=hero.dirY * hero.stride.height;
			}
		}
	}

	public void paint(Actor2 origin, String step, Graphics g) {
	
		if(step=="draw") {
			GameUtils.sortByX(parent.children,GarnoRix.actorOffset,2);
			///Clamp scroll to the map bounds
			if(GarnoRix.audio.mapWidthPx>size.width) {
				// Clamps scroll between minus the overflow and 0: a 40-tile map of 16-pixel tiles
				// is 640 wide, so in a 240-wide parent scroll.width stays in -400..0.
				scroll.width=Math.max(-(GarnoRix.mapSize.width * GarnoRix.tileSize.width-origin.parent.size.width) ,Math.min(0,scroll.width));
			}
			if(GarnoRix.audio.mapHeightPx>size.height) {
				scroll.height=Math.max(-(GarnoRix.mapSize.height * GarnoRix.tileSize.height-origin.parent.size.height) ,Math.min(0,scroll.height));
			}
			offset.width=GarnoRix.emptySize.width;
			offset.height=GarnoRix.emptySize.height;
			///Visible area in pixels
			int minX=Math.max(0,scroll.width);
			int minY=Math.max(0,scroll.height);
			int maxX=Math.min(size.width,scroll.width + viewWidth);
			int maxY=Math.min(size.height,scroll.height + viewHeight);
			graphics.setClip(scroll.width,scroll.height,viewWidth,viewHeight);
			// Adds one background tile when the edge falls past a single tile: with tileWidth 32
			// and tiles of 16, a maxX of 250 leaves 26, so it becomes 282; 240 leaves 16 and
			// stays.
			if(maxX % tileWidth>GarnoRix.tileSize.width)
				maxX+=tileWidth;
			if(maxY % tileHeight>GarnoRix.tileSize.height)
				maxY+=tileHeight;
			for(int i=scroll.width;i<=maxX;i+=tileWidth) {
				for(int j=scroll.height;j<=maxY;j+=tileHeight) {
					if(i + tileWidth - 1<minX||j + tileHeight - 1<minY)
						continue;
					graphics.drawImage(GarnoRix.baseTile,i,j,Graphics.TOP | Graphics.LEFT);
				}
			}
			// Restores the full clip so later actors are not clipped.
			graphics.setClip(0,0,size.width,size.height);
		}
	}
}
