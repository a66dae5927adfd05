import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Main game canvas: map scrolling, tile and image loading, music playback and text measuring.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

private static byte[][] frameData;

private static byte[][][] mapLayers;

private static char[] charTable;

private static short[] bufferA;

private static short[] bufferB;

private static short[] blockIds;

private static short[] auxValues;

private static short[] extraValues;

public static int[][] cellTable;

public static int[] counterBox=new int[1];

public static int[] counters=new int[1];

public static int activeLayer;

public static boolean demoMode=false;

public static int clearColor;

private static boolean dirty=false;

public static Graphics screenGraphics;

// Pending clip rectangles (x, y, width, height)
private static short[][] cellMap=new short[30][4];

private static byte clipCount=0;

private static short canvasWidth;

private static short canvasHeight;

private static short offsetX2;

private static short offsetY2;

private static boolean soundOn;

private static int frameCounter;

private static int pendingDy;

private static int imageCount;

private static short[][] enemyPaths;

public static Image[] frameImages;

public static short[][] frameData2;

public static short shapeOffset;

public static int[][] animTable;

public static short[] blockTypes;

public static byte mapHeight;

public static byte mapWidth;

public static int offsetX;

public static int offsetY;

public static int originX=0;

public static int originY=0;

private static int viewWidth=132;

private static int viewHeight=176;

private static int deltaX=0;

private static int deltaY=0;

private static int boundsRight=132;

private static int bottomY=176;

private static byte currentScreen=-1;

public static short[] blockedCells=null;

private static int currentTrack=-1;

private static int lastSelect=-1;

private static Player[] players=new Player[21];

private static boolean[] playerLoaded=new boolean[21];

// Reference count per player slot
private static byte[] keyBuffer=new byte[21];

public static int currentDevice=-1;

public static boolean deviceActive=false;

private static char[] punctuation={'.',',',';',':','?','!'};

private static char charMin;

private static char charMax;

private static short[][] glyphCache;

private static int cacheCount;

private static short[][] cacheEntries;

private static byte[] saveData;

private static byte lineWidthLimit;

private static short[][] frameTable;

private static byte[] levelData;

public static byte gameMode2;

private static short[][] itemTable;

private static short[] bestList;

private static short[] bonusCells;

public static GameCanvas instance;

public static int animTick;

private static boolean flagR;

private static boolean canSelect;

private static boolean cloudVisible;

private static boolean coinVisible;

private static boolean flagV;

private static boolean drawOverlay;

private static boolean loaded=false;

private static boolean autoMode;

	// Scrolls the wrapping back buffer and redraws only the strips that became visible.
	private static final void scrollMap(int param_1,int param_2){
		if(param_1!=0){
			// Crossing the right edge of the wrapping buffer takes two steps: scroll exactly to
			// the edge, then wrap offsetX2 to 0 and scroll the rest. With canvasWidth 132,
			// offsetX2 120 and a step of 20, that is 12 then 8.
			if(offsetX2+param_1>canvasWidth){
				param_1=offsetX2+param_1-canvasWidth;
				scrollMap(canvasWidth-offsetX2,0);
				offsetX2=0;
			}else if(offsetX2+param_1<0){
				param_1+=offsetX2;
				scrollMap(-offsetX2,0);
				offsetX2=canvasWidth;
			}
			short previousX=offsetX2;
			offsetX2+=param_1;
			short stripX;
			int stripWidth;
			int sourceX;
			if(param_1<0){
				stripX=offsetX2;
				stripWidth=-param_1;
				sourceX=offsetX2;
			}else{
				stripX=previousX;
				stripWidth=param_1;
				// A rightward strip shows map content one buffer width further on; with
				// canvasWidth 132 and offsetX2 now 20 the source is -112.
				sourceX=-((canvasWidth-offsetX2)%canvasWidth);
			}
			offsetX-=param_1;
			// The strip may wrap vertically, so the part below offsetY2 is drawn first and the
			// part above it only when offsetY2 is not 0.
			drawMap(screenGraphics,stripX,offsetY2,stripWidth,canvasHeight-offsetY2,sourceX,offsetY2);
			if(offsetY2!=0){
				drawMap(screenGraphics,stripX,0,stripWidth,offsetY2,sourceX,offsetY2-canvasHeight);
			}
		}
		if(param_2!=0){
			if(offsetY2+param_2>canvasHeight){
				param_2=offsetY2+param_2-canvasHeight;
				scrollMap(0,canvasHeight-offsetY2);
				offsetY2=0;
			}else if(offsetY2+param_2<0){
				param_2+=offsetY2;
				scrollMap(0,-offsetY2);
				offsetY2=canvasHeight;
			}
			short previousY=offsetY2;
			offsetY2+=param_2;
			short stripY;
			int stripHeight;
			int sourceY;
			if(param_2<0){
				stripY=offsetY2;
				stripHeight=-param_2;
				sourceY=offsetY2;
			}else{
				stripY=previousY;
				stripHeight=param_2;
				sourceY=-((canvasHeight-offsetY2)%canvasHeight);
			}
			offsetY-=param_2;
			drawMap(screenGraphics,offsetX2,stripY,canvasWidth-offsetX2,stripHeight,offsetX2,sourceY);
			if(offsetX2 != 0){
				drawMap(screenGraphics,0,stripY,offsetX2,stripHeight,offsetX2-canvasWidth,sourceY);
			}
		}
	}


	public static final void flushScroll(){
		if(frameCounter!=0 || pendingDy!=0){
			if(!soundOn){
				// Steps smaller than the buffer are scrolled incrementally. A jump of a full
				// buffer or more reuses nothing, so only the offsets move and the whole view is
				// redrawn.
				if(Math.abs(frameCounter*1)<canvasWidth && Math.abs(pendingDy*1)<canvasHeight){
					scrollMap(frameCounter*1,pendingDy*1);
				}else{
					offsetX-=frameCounter*1;
					offsetY-=pendingDy*1;
					requestRedraw();
				}
				// deltaX and deltaY give where the visible view starts inside the wrapped buffer;
				// boundsRight and bottomY follow from them.
				deltaX=originX-offsetX2;
				deltaY=originY-offsetY2;
				boundsRight=deltaX+viewWidth;
				bottomY=deltaY+viewHeight;
			}else{
				// While soundOn is set only the offsets move; the full refresh below replaces any
				// strip drawing.
				offsetX-=frameCounter*1;
				offsetY-=pendingDy*1;
			}
			frameCounter=0;
			pendingDy=0;
		}
		if(soundOn){
			soundOn=false;
			refreshAll();
		}
	}


	private static final void refreshAll(){
		resetFlags();
		resetClip();
	}


	// Queues a clip rectangle clamped to the view; falls back to the full view when the queue overflows.
	public static final void addClipRect(int param_1,int param_2,int param_3,int param_4){
		// Once the full view is queued, any further rectangle is already covered.
		if(dirty){
			return;
		}
		boolean flag = true;
		if(param_1<0){
			// A rectangle that ends at or before the left edge is dropped, e.g. x -10 with width
			// 10.
			if(-param_1>=param_3){
				flag = false;
			}
			param_1=0;
		}
		if(param_2<0){
			if(-param_2>=param_4){
				flag = false;
			}
			param_2=0;
		}
		if(param_1+param_3>viewWidth){
			if(param_1>=viewWidth){
				flag = false;
			}
			param_3=viewWidth-param_1;
		}
		if(param_2+param_4>viewHeight){
			if(param_2>=viewHeight){
				flag = false;
			}
			param_4=viewHeight-param_2;
		}
		if(!flag){
			return;
		}
		clipCount++;
		// clipCount goes back to 1 whenever it passes 30, so the queue index stays within 0 to 29
		// and the byte counter cannot overflow.
		if(clipCount>cellMap.length){
			param_3=viewWidth;
			param_4=viewHeight;
			param_1=0;
			param_2=0;
		}
		// A full-view rectangle replaces everything queued before it.
		if(param_1 == 0 && param_2 == 0 && param_3 == viewWidth && param_4 == viewHeight){
			clipCount=1;
			dirty=true;
		}
		cellMap[clipCount-1][0]=(short)param_1;
		cellMap[clipCount-1][1]=(short)param_2;
		cellMap[clipCount-1][2]=(short)param_3;
		cellMap[clipCount-1][3]=(short)param_4;
	}


	private static final void resetClip(){
		if(!dirty){
			addClipRect(0,0,viewWidth,viewHeight);
		}
	}


	/**
	 * Scrolling waits for flushScroll; the full view is queued for redraw meanwhile.
	 */
	public static final void nudgeView(int param_1,int param_2){
		frameCounter+=param_1;
		pendingDy+=param_2;
		resetClip();
	}

	private static final void loadImageSet(DataInputStream param_1,DataInputStream param_2){
		try{
			shapeOffset=(short)param_1.readUnsignedByte();
			frameData2=new short[(int)shapeOffset+(int)param_2.readUnsignedByte()][];
			boolean[] array=new boolean[imageCount];
			// Shapes from the first stream take indices 0 to shapeOffset-1 and those from the
			// second follow; both mark the images they use in the same array.
			readFrameTable(param_1,0,(int)shapeOffset,array);
			readFrameTable(param_2,(int)shapeOffset,frameData2.length-(int)shapeOffset,array);
			if(frameImages==null){
				frameImages=new Image[imageCount];
			}
			int num=0;
			// Images no shape refers to are dropped; the next loop lists the used indices in
			// ascending order.
			for(int i=0;i<array.length;i++){
				if(array[i]){
					num++;
				}else{
					frameImages[i]=null;
				}
			}
			short[] array2=new short[num];
			num=0;
			for(short num2=0;num2<imageCount;num2+=1){
				if(array[num2]){
					array2[num]=num2;
					num++;
				}
			}
			loadFrames((byte)0,frameImages,array2,enemyPaths,currentScreen,blockedCells);
		}catch(IOException ex){}
	}


	private static final void readFrameTable(DataInputStream dis,int param_2,int param_3,boolean[] param_4){
		try{
			for(int num=0;num<param_3;num++){
				// Each record is four bytes: image index, two counts and one skipped byte. Image
				// index 255 means no image; any other value must be below imageCount.
				short num2=(short)dis.readUnsignedByte();
				if(num2!=255){
					param_4[(int)num2]=true;
				}
				short num3=(short)dis.readUnsignedByte();
				short num4=(short)dis.readUnsignedByte();
				// Only the three header values are filled; the slots for the two counts stay zero.
				frameData2[num+param_2]=new short[3+num3+num4];
				frameData2[num+param_2][0]=num2;
				frameData2[num+param_2][1]=num3;
				frameData2[num+param_2][2]=num4;
				dis.readByte();
			}
		}catch(IOException ex){}
	}

	private static final void clearImages(){
		frameImages=null;
	}


	private static final void drawTile(int param_1,int param_2,int param_3,int param_4,int param_5,int param_6,int param_7,Graphics param_8){
		short[] array=frameData2[param_3];
		// 64/4 is the 16-pixel tile size; the clip is the tile intersected with the strip being
		// redrawn. Anchor 20 is TOP | LEFT.
		param_8.setClip(param_1,param_2,64/4,64/4);
		param_8.clipRect(param_4,param_5,param_6,param_7);
		if(array[0]!=255){
			param_8.drawImage(frameImages[(int)array[0]],param_1,param_2,20);
		}
	}


	private static final void loadImageDescs(){
		try{
			DataInputStream dataInputStream = new DataInputStream(Class.forName("M").getResourceAsStream("/t"));
			dataInputStream.readByte();
			imageCount=dataInputStream.readUnsignedByte();
			enemyPaths=new short[imageCount][4];
			byte[] array=new byte[imageCount];
			for(int i=0;i<imageCount;i++){
				enemyPaths[i][0]=(short)dataInputStream.readUnsignedByte();
				enemyPaths[i][1]=(short)dataInputStream.readUnsignedByte();
				byte b=dataInputStream.readByte();
				enemyPaths[i][2]=-1;
				enemyPaths[i][3]=-1;
				// b counts bytes, two per pair; only the last pair is kept, and -1 remains when b
				// is 0.
				for(int j=0;j<(int)b;j+=2){
					enemyPaths[i][2]=(short)dataInputStream.readUnsignedByte();
					enemyPaths[i][3]=(short)dataInputStream.readUnsignedByte();
				}
				dataInputStream.readShort();
				array[i]=(byte)dataInputStream.readShort();
			}
			dataInputStream.close();
			System.gc();
			setPayload(array);
		}catch(ClassNotFoundException ex){}
			catch(IOException ex){
		}
	}


	private static final void drawMap(Graphics param_1,int param_2,int param_3,int param_4,int param_5,int param_6,int param_7){
		int num=0;
		int num2=0;
		int num3=param_2-64/4;
		int num4=param_3-64/4;
		int num5=param_2+param_4;
		int num6=param_3+param_5;
		param_1.setColor(clearColor);
		param_1.setClip(param_2,param_3,param_4,param_5);
		param_1.fillRect(param_2,param_3,param_4,param_5);
		// Both start one tile early because the loops add 16 before each use, so the first tile
		// lands exactly at param_6+offsetX.
		int startX=param_6+offsetX-64/4;
		int startY=param_7+offsetY-64/4;
		int num7=0;
		int num8=0;
		int tileX=startX;
		for(int i=0;i<(int)mapWidth;i++){
			tileX+=64/4;
			int tileY=startY;
			for(int j=0;j<(int)mapHeight;j++){
				tileY+=64/4;
				// Passing the right edge of the strip ends both loops; passing the bottom ends
				// only the current column. Tiles wholly left of or above the strip are skipped.
				if(tileX>num5){
					j=(int)mapHeight;
					i=(int)mapWidth;
				}else if(tileY>num6){
					j=(int)mapHeight;
				}else if(tileX>=num3 && tileY>=num4){
					// Tiles are stored column by column; the low byte is the shape index.
					drawTile(tileX,tileY,(int)(blockTypes[i*(int)mapHeight+j]&255),param_2,param_3,param_4,param_5,param_1);
				}
			}
		}
	}


	public static final void loadLevel(int param_1,int param_2){
		String text="/m"+param_1+"";
		try{
			DataInputStream dataInputStream=new DataInputStream(Class.forName("M").getResourceAsStream(text));
			dataInputStream.readByte();
			readMapHeader(dataInputStream);
			skipAnimRecords(dataInputStream,param_2,true);
			short[] array=new short[dataInputStream.readUnsignedByte()];
			for(int i=0;i<array.length;i++){
				array[i]=dataInputStream.readShort();
			}
			dataInputStream.close();
			System.gc();
			// Image descriptors must be read before the tile sets, since loadImageSet sizes its
			// arrays from imageCount. A read failure stops loading and leaves whatever was already
			// set.
			loadImageDescs();
			text="/ts"+param_1+"";
			dataInputStream=new DataInputStream(Class.forName("M").getResourceAsStream(text));
			dataInputStream.readByte();
			DataInputStream dataInputStream2=new DataInputStream(Class.forName("M").getResourceAsStream("/bt"));
			dataInputStream2.readByte();
			loadImageSet(dataInputStream,dataInputStream2);
			dataInputStream2.close();
			dataInputStream.close();
			System.gc();
			requestRedraw();
		}catch(ClassNotFoundException ex){}
			catch(IOException ex){
		}
	}


	public static final void resetMap(){
		mapHeight=0;
		mapWidth=0;
		clearColor=0;
		clearImages();
		blockTypes=null;
	}


	private static final void skipAnimRecords(DataInputStream param_1,int param_2,boolean param_3){
		try{
			int k=param_1.readUnsignedByte();
			for(int i=0;i<k;i++){
				param_1.readShort();
				param_1.readByte();
				int j=0;
				param_1.readByte();
				int k2=0;
			}
		}catch(IOException ex){}
	}


	// Reads the map size and the tile indices; each column is stored bottom to top.
	private static final void readMapHeader(DataInputStream param_1){
		try{
			mapWidth=param_1.readByte();
			mapHeight=param_1.readByte();
			clearColor=0;
			param_1.readByte();
			param_1.readByte();
			param_1.readByte();
			blockTypes=new short[(int)(mapHeight*mapWidth)];
			for(int i=0;i<(int)mapWidth;i++){
				for(int j2=0;j2<(int)mapHeight;j2+=1){
					// Rows are stored reversed: with mapHeight 10 the first byte of a column goes
					// to row 9. The high byte is kept, and one byte per tile is skipped.
					blockTypes[i*(int)mapHeight+(int)mapHeight-j2-1]=(short)((int)(blockTypes[i*(int)mapHeight+(int)mapHeight-j2-1]&65280)+param_1.readUnsignedByte());
					param_1.readByte();
				}
			}
		}catch(IOException ex2){}
	}

	private static final void setTile(int param_1,int param_2,int param_3,boolean param_4){
		if(param_4){
			// Adding shapeOffset selects a shape from the second stream; the sum must stay below
			// 256 or it spills into the high byte.
			blockTypes[param_1*(int)mapHeight+param_2]=(short)((int)(blockTypes[param_1*(int)mapHeight+param_2]&65280)+(int)((short)(param_3+(int)shapeOffset)));
		}else{
			blockTypes[param_1*(int)mapHeight+param_2]=(short)((int)(blockTypes[param_1*(int)mapHeight+param_2]&65280)+(int)((short)param_3));
		}
	}


	// Each entry packs x in bits 0-7, y in bits 8-15 and the tile in bits 16 and up.
	public static final void loadAnimTable(String param_1){
		// The table is read only once; later calls keep it even when given another path.
		if(animTable!=null){
			return;
		}
		try{
			DataInputStream dataInputStream=new DataInputStream(Class.forName("M").getResourceAsStream(param_1));
			int i=dataInputStream.readByte();
			animTable=new int[i][];
			for(int j=0;j<i;j++){
				int k=dataInputStream.readByte();
				animTable[j]=new int[k];
				for(int l=0;l<k;l++){
					int[] array9;
					int[] array = array9=animTable[j];
					int[] array2 = array;
					int num = l;
					array2[num]=(array2[num]&-256)+dataInputStream.readByte();
					int[] array3 = array9;
					array2 = array3;
					num = l;
					// The y byte is stored negated.
					array2[num]=(array2[num]&-65281)+((byte)-dataInputStream.readByte()<<8);
					int[] array4 = array9;
					array2 = array4;
					num = l;
					array2[num]=(array2[num]&65535)+(dataInputStream.readByte()<<16);
				}
			}
			dataInputStream.close();
			System.gc();
		}catch(ClassNotFoundException ex){}
			catch(IOException ex2){
		}
	}


	public static final void setTilesFromTable(int row,int col,int flag){
		for(int i=0;i<animTable[row].length;i++){
			// Offsets come back as unsigned bytes, so a stored y of -2 reads as 254 before flag is
			// added.
			setTile((animTable[row][i]&255)+col,(animTable[row][i]>>>8&255)+flag,animTable[row][i]>>>16&65535,true);
		}
	}

	public static final void playMidi(int param_1,String param_2,boolean param_3){
		loadPlayer(param_1,param_2,"audio/midi",true,param_3);
		// The first track loaded becomes current and the second is queued to follow it; later
		// calls only load.
		if(currentTrack==-1){
			currentTrack=param_1;
		}else if(lastSelect==-1){
			lastSelect=param_1;
		}
	}


	public static final void releasePlayer(int param_1){
		// keyBuffer counts users of a slot; the player is closed only when the last one releases
		// it.
		if(keyBuffer[param_1]>0){
			keyBuffer[param_1]--;
			if(keyBuffer[param_1]==0){
				try{
					players[param_1].close();
					players[param_1]=null;
				}catch(Exception ex){}
				playerLoaded[param_1]=false;
			}
			// The track markers are cleared on every release, even while other users keep the
			// player open.
			if(param_1==currentTrack){
				currentTrack=-1;
			}else if(lastSelect==param_1){
				lastSelect=-1;
			}
		}
	}


	public static final void releaseAllPlayers(){
		for(int i=0;i<players.length;i++){
			if(players[i]!=null){
				// Forcing the count to 1 makes the single release below close the player.
				keyBuffer[i]=1;
				stopPlayer(i);
				releasePlayer(i);
				players[i]=null;
			}
		}
		currentTrack=-1;
		lastSelect=-1;
	}

	public static final void startPlayer(int param_1){
		if(param_1!=-1 && param_1!=currentDevice && players[param_1]!=null){
			// 400 is Player.STARTED; a playing player is not restarted.
			if(players[param_1].getState() !=400){
				try{
					players[param_1].start();
				}catch(Exception ex){}
			}
			deviceActive=true;
		}
	}

	private static final void stopPlayerSafe(int param_1){
		try{
			players[param_1].stop();
		}catch(Exception ex){}
	}


	private static final void startPlayerSafe(int param_1){
		try{
			players[param_1].start();
		}catch(Exception ex){}
	}


	public static final void stopPlayer(int param_1){
		closePlayer(param_1,false);
	}

	public static final void closePlayer(int param_1,boolean param_2){
		try{
			if(players[param_1]!=null){
				players[param_1].stop();
			}
			if(param_2){
				players[param_1].deallocate();
			}
		}catch(Exception ex){}
		// These are reset even when stopping fails.
		currentDevice=-1;
		deviceActive=false;
	}

	private static final void onPlayerEvent(Player player,String text,Object obj){
		try{
			if(text.equals("deviceAvailable")){
				startPlayer(currentDevice);
			}else if(text.equals("deviceUnavailable")){
				stopPlayer(currentDevice);
			}else if(text.equals("endOfMedia")){
				// When the current track ends, a queued track replaces it and the old slot is
				// released; with nothing queued the same track starts again.
				if(player.equals(players[currentTrack])){
					// Switch to the queued track, or loop the current one
					if(lastSelect!=-1){
						releasePlayer(currentTrack);
						currentTrack=lastSelect;
						lastSelect=-1;
						startPlayer(currentTrack);
					}else{
						try{
							player.start();
						}catch(Exception ex){}
					}
				}
			}else if(text.equals("recordStopped") || text.equals("stopped")){
				player.deallocate();
			}
		}catch(Exception ex3){}
	}


	private static final void loadPlayer(int param_1,String param_2,String param_3,boolean param_4,boolean param_5){
		try{
			// A player is created only for the first user of a slot; every call raises the count,
			// to be matched by one releasePlayer.
			if(keyBuffer[param_1]==0){
				playerLoaded[param_1]=param_5;
				Class class1=Class.forName("M");
				InputStream inputStream=class1.getClass().getResourceAsStream(param_2);
				players[param_1]=Manager.createPlayer(inputStream,param_3);
				players[param_1].realize();
				// 200 is Player.REALIZED; the thread yields until realize finishes.
				while(players[param_1].getState()!=200){
					Thread.currentThread();
					Thread.yield();
				}
				VolumeControl volumeControl=(VolumeControl)((Controllable)players[param_1]).getControl("VolumeControl");
				volumeControl.setLevel(25);
				players[param_1].addPlayerListener(instance);
			}
			keyBuffer[param_1]++;
		}catch(Exception ex){}
	}


	private static final void initGlyphCache(){
		short[] array=encodeText(" ");
		// The width of a space is added to every word width in glyphWidth.
		lineWidthLimit=(byte)measureGlyphs(array);
		// 1024 entries match the 10-bit word index packed by glyphWidth; no more distinct words
		// fit.
		cacheEntries=new short[1024][];
		saveData=new byte[1024];
		levelData=new byte[punctuation.length];
		frameTable=new short[punctuation.length][];
		cacheCount=0;
		for(int i=0;i<levelData.length;i++){
			String str="";
			str=str+punctuation[i];
			frameTable[i]=encodeText(str);
		}
		// frameTable must be filled first, since this measures each punctuation mark.
		rebuildPunctuation();
		glyphCache=new short[317][];
	}


	private static final int punctuationIndex(char param_1){
		int result=-1;
		for(int i=0;i<punctuation.length;i++){
			if(punctuation[i]==param_1){
				// Indices start at 1 so that 0 means no punctuation, which punctuationWidth turns
				// into width 0.
				result=i+1;
			}
		}
		return result;
	}


	private static final int singleCharIndex(String param_1){
		int result=-1;
		if(param_1.length()==1){
			char c=param_1.charAt(0);
			// -1 when the text is not exactly one character or lies outside charMin to charMax.
			result=c-(int)charMin;
			if(result<0 || result>charMax-charMin){
				result=-1;
			}
		}
		return result;
	}


	private static final int cacheIndex(short[] word){
		int num=-1;
		for(int i=0;i<cacheCount;i++){
			if(sameSequence(word,cacheEntries[i])){
				num=i;
				break;
			}
		}
		if(num==-1){
			num=cacheCount;
			// A word not found is appended, and its index stays the same afterwards.
			cacheCount++;
			cacheEntries[num]=word;
		}
		return num;
	}


	private static final String readString(DataInputStream param_1){
		String result=null;
		try{
			result=param_1.readUTF();
		}catch(IOException ex){}
		return result;
	}

	// Splits text after each space and line break, keeping the separator with the word.
	private static String[] splitWords(String str){
		int i=0;
		for(int num=0;num!=-1;num=str.indexOf(" ",num)){
			num++;
			i++;
		}
		for(int num=0;num!=-1;num=str.indexOf("\n",num)){
			num++;
			i++;
		}
		// Each count loop adds one extra, so the total is separators plus one: "a b\nc" gives "a
		// ", "b\n", "c".
		i--;
		if(i==0){
			i=1;
		}
		String[] array=new String[i];
		int num=0;
		for(int j=0;j<i;j++){
			int num2=str.indexOf("\n",num);
			int num3=str.indexOf(" ",num);
			if(num2==-1){
				num2=9999999;
			}
			if(num3 == -1){
				num3=9999999;
			}
			int num4=num3;
			if(num2<num3){
				num4=num2;
			}
			num4++;
			// 9999999 plus 1 means neither separator follows, so the rest of the text is the last
			// word; text ending in a separator yields an empty last word.
			if(num4==10000000){
				array[j]=str.substring(num);
			}else{
				array[j]=str.substring(num,num4);
				num=num4;
			}
		}
		return array;
	}


	private static final int punctuationWidth(int param_1){
		byte b=0;
		if(param_1!=0){
			b=levelData[param_1-1];
		}
		return (int)b;
	}


	// Bits 0-9 hold the word index, bits 10-13 the trailing punctuation, bit 14 marks a generated word.
	private static final int glyphWidth(short nIndex){
		short[] array=null;
		int num=0;
		int num2=nIndex&1023;
		int num3=(int)saveData[num2];
		// Generated words are always measured afresh; others use saveData, where 0 means not yet
		// measured. A word 20 wide with a comma 3 wide and a space 4 wide gives 27.
		if((nIndex&16384)!=0){
			array=getStatValues(nIndex&1023);
			num=measureGlyphs(array);
			num+=punctuationWidth((nIndex&15360)>>10);
			num3=num+(int)lineWidthLimit;
		}else if(num3==0){
			array=cacheEntries[num2];
			num=measureGlyphs(array);
			num+=punctuationWidth((nIndex&15360)>>10);
			num3=num+lineWidthLimit;
		}
		return num3;
	}


	private static final void rebuildPunctuation(){
		for(int i=0;i<saveData.length;i++){
			saveData[i]=0;
		}
		for(int i=0;i<levelData.length;i++){
			levelData[i]=(byte)measureGlyphs(frameTable[i]);
		}
	}


	private static final void loadStringTable(){
		try{
			DataInputStream dataInputStream=new DataInputStream(Class.forName("M").getResourceAsStream("/I"));
			int j=dataInputStream.readByte();
			itemTable=new short[j][];
			for(int k=0;k<j;k++){
				itemTable[k]=encodeText(readString(dataInputStream));
			}
			dataInputStream.close();
		}catch(Exception ex){}
	}


	private static final void loadPageStrings(int param_1){
		try{
			DataInputStream dataInputStream=new DataInputStream(Class.forName("M").getResourceAsStream("/P"+gameMode2));
			// The page table holds one short per page, each an offset counted from the end of that
			// entry.
			dataInputStream.skip((long)(2*param_1));
			int k=(int)dataInputStream.readShort();
			dataInputStream.skip((long)k);
			int i=0;
			short j=0;
			try{
				// If the header cannot be read the count stays 0 and nothing is stored.
				i=(int)dataInputStream.readShort();
				j=dataInputStream.readShort();
			}catch(IOException ex){}
			for(int l=0;l<(int)j;l++){
				// Strings go to consecutive indices starting at the one read from the header.
				storeString(i,readString(dataInputStream));
				i++;
			}
			dataInputStream.close();
			System.gc();
		}catch(Exception ex){}
	}



}
