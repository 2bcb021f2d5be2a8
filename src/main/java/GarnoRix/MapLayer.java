package GarnoRix;

import javax.microedition.lcdui.Graphics;

/**
 * Map actor that turns key events into hero commands, moves the hero tile by tile on each tick and
 * paints the tiled floor under the scroll offset.
 */
public class MapLayer extends Actor2 {
	public Dimension scroll;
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
		// Floor tiles are drawn as one image covering two map tiles in each direction, so the
		// paint loop steps by twice the tile size.
		tileWidth=GarnoRix.tileSize.width*2;
		tileHeight=GarnoRix.tileSize.height*2;
		this.graphics=GarnoRix.canvas.root.graphics;
	}

	public GameEvent onEvent(Actor2 origin, GameEvent event) {
		Actor hero=GarnoRix.hero;
		// Input is handled only while the hero is on team 0 and active; every other event is
		// returned untouched.
		if(hero.team==0&&hero.active) {
			//Key pressed or repeated
			if(event.type==2||event.type==4) {
				// These keys are ignored while a lock is pending; in GameCanvas, fire or the right
				// soft key clears lockTime.
				if(GarnoRix.effects.lockTime==0)
					switch(event.code) {
						case '9':
							GarnoRix.flagH=!GarnoRix.flagH;
							break;
						///Cycle the selected item, or start waiting
						case '0':
							GarnoRix.effects.mode=0;
							if(GarnoRix.effects.waiting&&hero.selectedItem!=null) {
								// Cycles to the next item and wraps to the first, so with three
								// items the index goes 0, 1, 2, 0.
								int id=hero.itemList.indexOf(hero.selectedItem)+1;
								if(id>hero.itemList.size()-1)
									id=0;
								hero.selectedItem=(Offset)(hero.itemList.elementAt(id));
								GarnoRix.effects.refresh();
								GameUtils.selectCell(GarnoRix.audio.cursor.width,GarnoRix.audio.cursor.height);
							}
							else {
								GarnoRix.effects.waiting=true;
								((Effects)GarnoRix.effects).rate=20;
							}
							break;
					}
				// A nonzero rate means the layer is still stepping the hero, so commands and
				// cursor moves wait until it has stopped.
				if(rate==0) {
					if(GarnoRix.effects.lockTime==0)
						switch(event.code) {
							///Left soft key
							case -6:
								GarnoRix.totalTime=0;
								GarnoRix.counter=0;
								if(GarnoRix.levelLoaded) {
									GarnoRix.levelLoaded=false;
									GarnoRix.pauseFlag=false;
									GarnoRix.selectedOption=0;
								}
								GameUtils.resetSelection();
								// Scene 0 is chosen only when no mobs remain and more than one
								// spawn exists; any other case opens scene 1.
								if(GarnoRix.mobCount==0&&GarnoRix.spawnCount>1) {
									if(GarnoRix.hero.team==1) {
										GameUtils.setScene(GarnoRix.canvas.root.children,0);
									}
									GarnoRix.pauseFlag=false;								
								}
								else 
									GameUtils.setScene(GarnoRix.canvas.root.children,1);
									
								GarnoRix.effects.refresh();
								GameUtils.selectCell(GarnoRix.audio.cursor.width,GarnoRix.audio.cursor.height);
								return event;
							case '*':
								if(GarnoRix.spawnCount>1) {
									GarnoRix.effects.mode=1;
									if(GarnoRix.levelLoaded) {
										GarnoRix.levelLoaded=false;
										GarnoRix.pauseFlag=false;
										GarnoRix.selectedOption=0;
									}
									GameUtils.setScene(parent.children,0);
								}
								break;
							case '#':{
								// Toggling sneak needs more than one energy point, and it costs
								// two only while mobs are present.
								if(hero.team!=0||hero.stunned!=0||hero.energy<=1)
									break;
								if(GarnoRix.mobCount!=0)
									hero.energy-=2;
								hero.sneaking=!hero.sneaking;
								GarnoRix.effects.refresh();
								int[] data={5,hero.facing};
								GameUtils.sendCommand(hero,data);
								GarnoRix.canvas.renderFrame(GarnoRix.canvas.currentGraphics);
							}
							break;
						}
					switch(event.code) {
						case -1:
						case '2':{
							GarnoRix.effects.waiting=false;
							if(GarnoRix.effects.lockTime==0)
								GameUtils.selectCell(GarnoRix.audio.cursor.width,GarnoRix.audio.cursor.height - 1);
						}
						break;
						case -5:
						case '5':{
							GarnoRix.effects.waiting=false;
							AudioPlayer player=GarnoRix.audio;
							int targetCol=GarnoRix.audio.cursor.width;
							int targetRow=GarnoRix.audio.cursor.height;
							Dimension targetArea=GarnoRix.mapSize;
							// Fire is ignored while the hero is between tiles or while the player
							// phase is 1 or lower.
							if(hero.stepCount.width!=0||hero.stepCount.height!=0||player.phase<=1)
								break;
							if(hero.stunned!=0) {
								GarnoRix.totalTime=7;
								GarnoRix.effects.lockTime=1;
								break;
							}
							// Tile value 126 marks the team 0 hero's cell, so firing on the hero's
							// own cell uses the selected item rather than moving.
							if(GarnoRix.tileMap[targetCol][targetRow]==126&&hero.selectedItem!=null) {
								if(hero.selectedItem.dx==3) {
									int[] data={2,targetCol,targetRow};
									GameUtils.sendCommand(hero,data);
								}
								else
									if(hero.selectedItem.dx==4||(hero.selectedItem.dx==5&&player.phase==5)) {	
										if(hero.selectedItem.dx==5&&!GarnoRix.pauseFlag)
											GarnoRix.levelLoaded=true;
										// This needs more than five energy and takes six, but only
										// while mobs are present.
										if(hero.selectedItem.dy>0&&hero.energy>5) {
											GarnoRix.pauseFlag=true;
											GarnoRix.selectedOption=0;
											if(GarnoRix.mobCount!=0)
												hero.energy-=6;
											GarnoRix.effects.refresh();
											GameUtils.selectCell(targetCol,targetRow);
										}
									}
							}
							else
								if(player.phase==2) {
									int[] data={1,targetCol,targetRow};
									GameUtils.sendCommand(hero,data);
								}
								else {
									//Not enough energy to move
									if(hero.energy==0||(hero.sneaking&&hero.energy<2))
										break;
									//Discard previous route
									hero.path.removeAllElements();
									boolean success=GameUtils.canMove(hero,targetCol,targetRow);
									if(success) {
										if(!GameUtils.intersects(hero.position,hero.size,parent.position,parent.size)) {
											player.frozen=false;
											GameUtils.refreshSprite(hero);
										}
										if(GarnoRix.levelLoaded) {
											GarnoRix.levelLoaded=false;
											GarnoRix.pauseFlag=false;
											GarnoRix.selectedOption=0;
										}
										GameUtils.refreshActor(hero);
									}
								}
						}
						break;
						case -2:
						case '8':{
							GarnoRix.effects.waiting=false;
							if(GarnoRix.effects.lockTime==0)
								GameUtils.selectCell(GarnoRix.audio.cursor.width,GarnoRix.audio.cursor.height + 1);
						}
						break;
						case -3:
						case '4':{
							if(GarnoRix.effects.lockTime==0) {
								GarnoRix.effects.waiting=false;
								GameUtils.selectCell(GarnoRix.audio.cursor.width - 1,GarnoRix.audio.cursor.height);
							}
						}
						break;
						case -4:
						case '6':{
							if(GarnoRix.effects.lockTime==0) {
								GarnoRix.effects.waiting=false;
								GameUtils.selectCell(GarnoRix.audio.cursor.width + 1,GarnoRix.audio.cursor.height);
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

	/**
	 * Advances the hero one stride per tick; when both step counters reach the tile distance it
	 * finishes the move and updates the tile map.
	 */
	public void tick(Actor2 origin, GameEvent event) {
		Actor hero=GarnoRix.hero;
		if(!hero.active)
			return;
		int stepX,stepY;

		// This is the number of strides that cover the remaining pixel distance; for example a 16
		// pixel move at stride 4 takes 4 steps.
		stepX=hero.pixelPos.width / hero.stride.width;
		stepY=hero.pixelPos.height / hero.stride.height;
		if(hero.stepCount.width==stepX)
			hero.dirX=0;
		if(hero.stepCount.height==stepY)
			hero.dirY=0;
		///check end of sequence
		if((hero.stepCount.width==stepX&&hero.stepCount.height==stepY)||hero.energy==0) {
			if(hero.sneaking)
				hero.energy=Math.max(0,hero.energy-2);
			else
				hero.energy=Math.max(0,hero.energy-1);
			hero.stepCount.width=0;
			hero.stepCount.height=0;
			hero.pixelPos.width=0;
			hero.pixelPos.height=0;
			if(hero.team==0) {
				GameUtils.turnActor(hero,hero.spawnOffset);
			}
			if(hero.energy==0)
				hero.path.removeAllElements();
			// This assumes at least one marker is present, because removing at index -1 throws.
			hero.markers.removeElementAt(hero.markers.size() - 1);
			// The old cell goes back to 127 before the hero's new cell is marked with 126 for team
			// 0 or 125 otherwise.
			GarnoRix.tileMap[hero.tile.width][hero.tile.height]=127;
			hero.tile=new Dimension(hero.pickCol() , hero.pickRow());
			if(hero.team==0)
				GarnoRix.tileMap[hero.tile.width][hero.tile.height]=126;
			else
				GarnoRix.tileMap[hero.tile.width][hero.tile.height]=125;
			GarnoRix.selectedOption=0;
			GameUtils.refreshActor(hero);
			GarnoRix.effects.refresh();
		 	// Energy is refilled only when no mobs are present, so moving is free outside combat.
		 	if(rate==0) {
				if(GarnoRix.mobCount==0)
					hero.energy=hero.maxEnergy;
				return;
			}
		}
		hero.movePos.width+=hero.dirX * hero.stride.width;
		hero.movePos.height+=hero.dirY * hero.stride.height;
		if(hero.dirY!=0||hero.dirX!=0) {
			hero.frame++;
			// Walking frames loop from 1 to frameCount; frame 0 is not used once the hero is
			// moving.
			if(hero.frame>hero.frameCount)
				hero.frame=1;
		}
		if(hero.dirX!=0) {
			hero.stepCount.width++;
		}
		if(hero.dirY!=0) {
			hero.stepCount.height++;
		}
		if(!GarnoRix.audio.frozen) {
			///Scroll along with the hero
			if(GarnoRix.pauseFlag||hero.team==0) {
				// The scroll moves opposite to the hero so that the hero stays in view.
				scroll.width-=hero.dirX * hero.stride.width;
				scroll.height-=hero.dirY * hero.stride.height;
			}
		}
	}

	public void paint(Actor2 origin, String step, Graphics g) {
	
		if(step=="draw") {
			GameUtils.layoutChildren(parent.children,GarnoRix.actorOffset,2);
			///Clamp scroll to the map bounds
			if(GarnoRix.audio.heroX>size.width) {
				// The scroll is clamped to the range from -(map width minus parent width) up to 0;
				// for example a 40 tile map of 8 pixel tiles on a 128 pixel view gives -192 to 0.
				scroll.width=Math.max(-(GarnoRix.mapSize.width * GarnoRix.tileSize.width-origin.parent.size.width) ,Math.min(0,scroll.width));
			}
			if(GarnoRix.audio.heroY>size.height) {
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
			// When the visible range ends more than one map tile into a double tile, one extra
			// column or row is drawn so the edge is covered.
			if(maxX % tileWidth>GarnoRix.tileSize.width)
				maxX+=tileWidth;
			if(maxY % tileHeight>GarnoRix.tileSize.height)
				maxY+=tileHeight;
			for(int i=scroll.width;i<=maxX;i+=tileWidth) {
				for(int j=scroll.height;j<=maxY;j+=tileHeight) {
					// Tiles that end before the visible start are skipped; the clip set above
					// trims any partial overlap.
					if(i + tileWidth - 1<minX||j + tileHeight - 1<minY)
						continue;
					graphics.drawImage(GarnoRix.baseTile,i,j,Graphics.TOP | Graphics.LEFT);
				}
			}
			// The full clip is restored so later actors are not cut to the map view.
			graphics.setClip(0,0,size.width,size.height);
		}
	}
}
