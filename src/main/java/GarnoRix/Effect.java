/*
 * Actor snapped to the tile grid that takes its image from GarnoRix.digitImages. Each "show" paint
 * step rebuilds its position from a fixed base plus offset2 and, while timer is nonzero, swaps in
 * a random image from index 8 upward. Kind 17 first counts down from GarnoRix.barOffset; kind 18
 * flickers at once.
 */
package GarnoRix;

import javax.microedition.lcdui.Graphics;

public class Effect extends Actor2 {
	public int kind=0;
	public Dimension offset2;
	public int timer=0;
	public Dimension position2;
	public int imageIndex;

	public Effect(int kind,int x,int y,int jitterX,int jitterY,int imageIndex) {
		// Dividing and then multiplying snaps to the grid: with a tile width of 16, a sum of 37
		// gives 37/16=2, so 32.
		position.width=(x + GameUtils.randomInt(jitterX)) / GarnoRix.tileSize.width * GarnoRix.tileSize.width;
		position.height=(y + GameUtils.randomInt(jitterY)) / GarnoRix.tileSize.height * GarnoRix.tileSize.height;
		this.kind=kind;
		image=GarnoRix.digitImages[imageIndex];
		size=new Dimension(image.getWidth(),image.getHeight());
		if(kind==76)
			size.height+=7;
		if(kind==17)
			timer=GarnoRix.barOffset;
		if(kind==18)
			timer=-1;
		this.imageIndex=imageIndex;
		// offset2 refers to the same object as GarnoRix.emptySize, not a copy, so the effect
		// shifts whenever that value changes.
		offset2=GarnoRix.emptySize;
		position2=new Dimension(GarnoRix.tileSize.width,GarnoRix.tileSize.height);
		offset=new Dimension(position.width,position.height);
	}

	public void paint(Actor2 actor, String step, Graphics g) {
		if(step=="show") {
			///Add the second offset
			position.width=offset.width + offset2.width;
			position.height=offset.height + offset2.height;
			if(timer>0) {
				if(timer==GarnoRix.barOffset) {
					GameUtils.findEntity(new Dimension(offset.width / GarnoRix.tileSize.width,offset.height / GarnoRix.tileSize.height),124);
					GarnoRix.tileMap[offset.width / GarnoRix.tileSize.width][offset.height / GarnoRix.tileSize.height]=124;
					tint=new int[]{0,0,2};
					GarnoRix.audio.selectedIndex=0;
				}
				image=GarnoRix.digitImages[GameUtils.randomInt(2) + 8];
				timer--;
				// Switching to -1 keeps the flicker below running after the countdown ends.
				if(timer==0) {
					timer=-1;
				}
				GameUtils.applyEffect(this);
			}
			if(timer==-1) {
				image=GarnoRix.digitImages[GameUtils.randomInt(2) + 8];
			}
		}
	}
}
