/*
 * Full-screen canvas that runs the game loop and the menus. Key callbacks become GameEvents in an
 * EventQueue. run() reschedules itself through Display.callSerially and, at most about every 100
 * ms, handles one event: a type 1 idle event ticks the actors that are due, and types 2 and 4 go
 * to every root child. paint() switches on GarnoRix.menuState: state 0 shows the off-screen root
 * image and renders the actors into it, other states draw menus, and state 9 reloads the level.
 */
package GarnoRix;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stage for the game.
 */
public class GameCanvas extends FullCanvas implements java.lang.Runnable {
	public EventQueue queue=null;
	public GarnoRix midlet;
	/**
	 * One event object is reused; run() only updates its time when the queue is empty.
	 */
	private GameEvent idleEvent;
	public long lastFrame=0;
	public Actor2 root=null;
	public Display display;
	public int anchor;
	public int lastKey,lastKeyType;
	/**
	 * While true, run() still handles events but skips repaint().
	 */
	public static boolean repaintPaused=false;

	public Graphics currentGraphics;

	public int menuIndex=0;
	/**
	 * When nonzero, the next paint() first passes it to GameUtils.pause and then clears it.
	 */
	public int pendingRepaint=0;
	public DirectGraphics directGraphics;

	/**
	 * Create a new stage.
	 */
	public GameCanvas(GarnoRix midlet) {
		this.midlet=midlet;
		display=Display.getDisplay(midlet);
		queue=new EventQueue();
		root=new Actor2();
		idleEvent=new GameEvent(root,1,0,0);
		root.size=new Dimension(getWidth(),getHeight());
		root.children=new Vector();
		// Off-screen buffer sized to the canvas; root.graphics and directGraphics both draw into
		// it.
		root.image=Image.createImage(root.size.width,root.size.height);
		root.graphics=root.image.getGraphics();
		anchor=Graphics.TOP | Graphics.LEFT;
		directGraphics=DirectUtils.getDirectGraphics(root.graphics);
		///Backlight on
		if(GarnoRix.stepPattern[1]==1)
			try{DeviceControl.setLights(0,100);}catch(Exception lightException){};
	}

	public void hideNotify() {
		// Losing visibility during play (menuState 0) switches to menu state 6; in both branches
		// the key record and menu index are reset and a reload is flagged.
		if(GarnoRix.menuState==0) {
			System.out.println("fogo");
			lastKeyType=0;lastKey=0;
			GarnoRix.pendingReload=true;
			GarnoRix.canvas.menuIndex=0;
			GarnoRix.menuState=6;
		}
		else {
			lastKeyType=0;lastKey=0;
			GarnoRix.pendingReload=true;
			menuIndex=0;
		}
	}

	public void showNotify() {
		lastKeyType=0;lastKey=0;
	}

	public void keyPressed(int code) {
		postKey(2,code);
	}
	public void keyReleased(int code) {
		postKey(3,code);
	}
	public void keyRepeated(int code) {
		postKey(4,code);
	}
	/**
	 * The right soft key (-7) opens state 6 during play and is never queued. Fire (-5 or '5')
	 * pressed while messageTimer is positive only clears the message. Every other event is queued
	 * with the current time, and only while menuState is 0.
	 */
	public void postKey(int eventType,int code) {
		//Right soft key
		if(code==-7) {
			if(GarnoRix.menuState==0) {
				lastKeyType=0;lastKey=0;
				GarnoRix.effects.messageTimer=0;GarnoRix.totalTime=0;
				GarnoRix.pendingReload=true;
				GarnoRix.canvas.menuIndex=0;
				GarnoRix.menuState=6;
			}
			return;
		}
		if(eventType==2) {
			lastKeyType=eventType;lastKey=code;

			if(GarnoRix.stepPattern[1]==1)
				try{DeviceControl.setLights(0,100);}catch(Exception ex){}
			if(code==-5||code=='5') {
				//Fire releases a pending lock
				if(GarnoRix.effects!=null&&GarnoRix.effects.messageTimer>0) {
					GarnoRix.effects.messageTimer=0;
					lastKey=0;lastKeyType=0;

					return;
                }
            }
		}
			if(GarnoRix.menuState==0) {
				long now=System.currentTimeMillis();
				queue.enqueue(new GameEvent(root,eventType,code,now));
			}
	}

	public void paint(Graphics g) {
		this.currentGraphics=g;
		if(pendingRepaint!=0) {
			GameUtils.pause(pendingRepaint);
			pendingRepaint=0;
		}
		switch(GarnoRix.menuState) {
			case -1:
				g.drawImage(root.image,0,0,anchor);
				break;
			case 0:
				// The buffer is shown before renderFrame refills it, so each paint displays what
				// the previous renderFrame drew.
				g.drawImage(root.image,0,0,anchor);
				renderFrame(g);
				break;
			case 1:
				midlet.setLevel(GarnoRix.mapVariant);
				break;
			case 2:
				GameUtils.drawMenu(g,20,20,menuIndex,GameUtils.slotPairsA);
				break;
			case 3:
				midlet.showMenu(GarnoRix.checkpointText,2);
				break;
			case 4:
				midlet.showMenu(GarnoRix.checkpointText,2);
				break;
			case 5:
				GameUtils.drawMenu(g,20,20,menuIndex,GameUtils.optionPairs);
				break;
			case 6:
				GameUtils.drawMenu(g,20,20,menuIndex,GameUtils.slotPairsB);
				break;
			case 7:
				midlet.showMenu(GarnoRix.checkpointText,0);
				break;
			case 8:
				midlet.showMenu(GarnoRix.checkpointText,2);
				break;
			case 9:
			///Cleanup everything
				GarnoRix.checkpointText=null;
				// State 9 resets the counts and sets menuState back to 0 before loading. It puts
				// the camera at child index 0, loads the map, avatars and checkpoint data for
				// levelNumber, and appends a new Cursor and the effects actor before sorting and
				// selecting actor 0.
				GarnoRix.mobCount=0;
				GarnoRix.spawnCount=0;
				System.gc();
				GarnoRix.menuState=0;
				root.children.insertElementAt(GarnoRix.camera,0);
				System.gc();
				GarnoRix.loadMap(GarnoRix.levelNumber);
				System.gc();
				GarnoRix.loadAvatars(GarnoRix.levelNumber);
				System.gc();
				GarnoRix.loadCheckpointData(GarnoRix.levelNumber);
				System.gc();
				GarnoRix.audio=new Cursor();
				((MapLayer)GarnoRix.camera).rate=0;
		///And start it again
				root.children.addElement(GarnoRix.audio);
				root.children.addElement(GarnoRix.effects);
				GameUtils.sortByX(root.children,GarnoRix.actorOffset,2);
				GameUtils.selectActor(root.children,0);
			break;
			default:
				break;
		}
	}

	/**
	 * Call this to begin the game. This loads game resources and
	 * begins painting the stage.
	 */
	public void startGame() {
		while(!GarnoRix.introDone);
		// Reached only once GarnoRix.introDone is true; the loop above spins until then.
		long now=System.currentTimeMillis();
		GarnoRix.loadResources();
		GameUtils.saveOptions();
		System.gc();
		GameUtils.drawBackground("background");
		repaint();
		lastKeyType=0;lastKey=0;
		GarnoRix.pendingReload=true;
		GarnoRix.menuState=2;
		repaintPaused=false;
		//schedule the game loop
		display.callSerially(this);

	}

	/**
	 * Call this to shutdown the game. This turns the lights off and
	 * notifies the MIDlet that it is destroyed.
	 */
	public void quit() {
		try{DeviceControl.setLights(0,0);}catch(Exception e){}
		midlet.notifyDestroyed();
	}

	/**
	 * Internal only: dispatches the given event to all children.
	 */
	private void dispatchEvent(GameEvent event) {
		Vector list=null;
		int i=0;
		// The size is read once, so children appended during delivery are not visited this time,
		// and onEvent's result is ignored.
		int size=root.children.size();
		list=root.children;
		for(i=0;i<size;++i) {
			Actor2 actor=(Actor2)list.elementAt(i);
			actor.onEvent(actor,event);
		}
	}

	public void renderFrame(Graphics g) {
		// Actors get the screen Graphics g in both paint steps, while their images go into the
		// off-screen buffer bbg.
		Graphics bbg=root.graphics;
		Vector activeChildren=root.children;
		Dimension clip=root.position;
		Dimension viewSize=root.size;
		int bbw=root.size.width;
		int bbh=root.size.height;
		int anchor=Graphics.TOP | Graphics.LEFT;
		//clear the screen
		bbg.setColor(0x00000000);
		bbg.fillRect(0,0,bbw,bbh);

		//draw child actors
		for(int i=0;i<root.children.size();++i) {
			Actor2 actor=(Actor2)activeChildren.elementAt(i);
			//we should automatically set parent to root if not set,
			//so that root doesn't have to enumerate children.
			if(actor.parent==null) {
				actor.parent=root;
			}
			//notify child it's being shown
			actor.paint(actor,"show",g);

			// The actor's rectangle is tested against the root's own position and size.
			if(GameUtils.intersects(actor.position,actor.size,clip,viewSize)) {
				// Captured before the "draw" step, so the image lands where the "show" step left
				// the actor.
				int orig_x=actor.position.width;
				int orig_y=actor.position.height;
				actor.paint(actor,"draw",g);

				if(actor.image!=null) {
					//draw through DirectGraphics when a manipulation is set
					if(actor.alpha>0)
						directGraphics.drawImage(actor.image,orig_x,orig_y,anchor,actor.alpha);
					else
						bbg.drawImage(actor.image,orig_x,orig_y,anchor);
				}
			}
		}
	}

	public void run() {
		try {
			long now=System.currentTimeMillis();
				// Frame work runs only when more than 100 ms have passed since the last frame
				// ended; otherwise this pass just reschedules.
				if(now - lastFrame>100) {
					if(GarnoRix.menuState==0) {
						// One event is handled per pass, so actors tick only on passes that find
						// the queue empty.
						GameEvent event=queue.dequeue();
						if(event==null) {
							//No events: generate idle (timer) event
							idleEvent.time=now;
							event=idleEvent;
						}
						switch(event.type) {
							case 1:
								//tick all actors
								int i=0;
								Vector list=root.children;
								while(i<root.children.size()) {
									Actor2 a2=(Actor2)list.elementAt(i);
									if(a2.rate>0) {
										// A rate of 20 gives a 1000/20=50 ms interval, shorter
										// than the loop gap, so the actor ticks at most once per
										// pass; a rate of 4 needs 250 ms.
										if(event.time>=a2.lastTick+(1000 / a2.rate)) {
											a2.lastTick=event.time;
											a2.tick(a2,a2.onEvent(a2,event));
										}
									}
									i++;
								}
								break;
							case 2:
							case 4:
								dispatchEvent(event);
								break;
							default:
								break;
						}
					}
					if(!repaintPaused)
						repaint();
					lastFrame=System.currentTimeMillis();
				}
			// An exception thrown before this line skips the reschedule and ends the loop.
			display.callSerially(this);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
