/*
 * Draws a sideways-scrolling level from 16-pixel tiles through a 13x12-tile off-screen buffer used
 * as a ring. loadLevel reads the level map and fills the first 13 columns. scrollRight and
 * scrollLeft move one pixel per call and redraw one tile of the column coming into view on each
 * call. drawMap copies the buffer in up to two pieces so the ring wraps without a seam. Map sizes,
 * scrollX and scrollY are static, and loadLevel changes them for each level.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	static int mapWidth = 108; //real map width
	static int pixelWidth = mapWidth * 16;
	static int mapHeight = 12;
	static int pixelHeight = mapHeight * 16;
	static int scrollPad = 0;
	
	Image tiles;
	
	Image gradientImage;
	Image wallImage;
	Image cabinetImage;
	Image corridorImage;
	
	Image buffer;
	Graphics bufferGraphics;
	
	short tileMap[][] = new short[mapHeight][mapWidth];
	public static int scrollX;
	public static int scrollY;
	int startColumn;
	int startRow;
	
	TileMap()
	{
		buffer = Image.createImage(208,192); //13 tiles by 12 tiles
		bufferGraphics = buffer.getGraphics();
		
		System.gc();
		
		try {
		gradientImage = Image.createImage("/gradient.png");
		wallImage = Image.createImage("/wall.png");
		cabinetImage = Image.createImage("/cabinet.png");
		corridorImage = Image.createImage("/corridor.png");
		System.gc();
				}
		catch (Exception  e){}
	}
	void loadLevel()
	{
		
		//tiles are 16x16
		try	{
			System.gc();
			GameScreen.topImage = null;
			GameScreen.bottomImage = null;
			tiles = null;
			System.gc();

			tiles = Image.createImage("/tiles"+GameScreen.level+".png");
			
			System.gc();
			
			InputStream stream=null;
			stream = getClass().getResourceAsStream("/lev"+GameScreen.level+".map");
			mapHeight = 12;
			mapWidth = 108;
			for(int y=0;y<mapHeight;y++)
			{
				for(int x=0;x<mapWidth;x++)
				{
					// Each map cell is two bytes, high byte first, and Java evaluates the left
					// read first. The full 12x108 grid is always read; the per-level sizes set
					// below only limit what is drawn and scrolled.
					tileMap[y][x]= (short)((stream.read()<<8)  | stream.read());
				}
			}
			stream.close();
			stream=null;
			System.gc();
			startColumn = 0;
			startRow = 0;
			scrollX = 0;
			scrollY = 0;
			scrollPad = 0;
			if(GameScreen.level==1)
			{
				mapWidth=107;
				pixelWidth = mapWidth*16;
				mapHeight = 11;
				pixelHeight = mapHeight*16;
				scrollY=22;
				scrollPad=22;
			}
				
			if(GameScreen.level==2)
			{
				mapWidth=108;
				pixelWidth = mapWidth*16;
				mapHeight = 11;
				pixelHeight = mapHeight*16;
				scrollY=22;
				scrollPad=22;
			}
				
			if(GameScreen.level==3)
			{
				mapWidth=97;
				pixelWidth = mapWidth*16;
				mapHeight = 11;
				pixelHeight = mapHeight*16;
				scrollY=0;
				scrollPad=22;
			}
				
			if(GameScreen.level==4)
			{
				scrollY=38;
				scrollPad=38;
				mapWidth=95;
				pixelWidth = mapWidth*16;
				mapHeight = 12;
				pixelHeight = mapHeight*16;
			}
			
			//draw first 13 columns of tiles
			for(int y=0;y<mapHeight;y++)
			{
				for(int x=0;x<13;x++)
				{
					drawTile(x,y,tileMap[y][x],x);
				}
			}
		}
		catch(Exception  e)
		{
			System.out.println(e);
			e.printStackTrace();
		}


	}
	static short readShort(InputStream f) throws Exception
	{
	  return (short)((f.read()<<8)|f.read());
	}
	void drawTile(int x,int y,int tilenum,int realX)
	{
		// The tile sheet is 10 tiles wide, so tile 23 is at column 3, row 2, pixel (48,32).
		// Shifting the sheet by that amount inside a one-cell clip shows only that tile, over the
		// background drawn just before.
		int tGridX=((tilenum)%10)<<4;
		int tGridY=((tilenum)/10)<<4;
		int pixelY=y<<4;
		int pixelX=x<<4;
		bufferGraphics.setClip(pixelX,pixelY,16,16);
		if(GameScreen.level<3)
			bufferGraphics.drawImage(gradientImage,pixelX,0,0);
			
		else if(GameScreen.level==3)
		{
			// A 16-pixel shift on odd columns and odd rows makes neighbouring cells show different
			// parts of the wall image.
			int offsetX = ((realX&1)<<4);
			int offsetY = ((y&1)<<4);
			bufferGraphics.drawImage(wallImage,pixelX-offsetX,pixelY-offsetY,0);
		}
		
		else if(GameScreen.level==4)
			if(realX >21 && realX<40 || realX > 59 && realX<78)
				bufferGraphics.drawImage(cabinetImage,pixelX,0,0);
				
			else
				bufferGraphics.drawImage(corridorImage,pixelX,0,0);

		bufferGraphics.drawImage(tiles,pixelX-tGridX,pixelY-tGridY,0);

		
	}
	void scrollRight()
	{

		if(scrollX<TileMap.pixelWidth-176)
		{
			int y=startRow;
			if(y<TileMap.mapHeight)
			{
				int column=startColumn-1;
				if(column<0)
					column=12;
				// Slot startColumn-1 wraps to the same slot as startColumn+12, twelve columns
				// right of the left edge, and it receives map column scrollX/16+12. startRow
				// counts pixels into the current column, so one row is drawn per pixel and the
				// column is complete within 16 pixels.
				int x=(scrollX >> 4)+12;
				if(x<TileMap.mapWidth)
					drawTile(column,y,tileMap[y][x],x);
			}
			scrollX++;
			startRow++;
			if(startRow==16)
			{
				startColumn++;
				if(startColumn==13)
					startColumn=0;
				startRow=0;
			}
		}
	}
	void scrollLeft()
	{
		if(scrollX>0)
		{
			scrollX--;
			startRow--;
			if(startRow==-1)
			{
				startColumn--;
				if(startColumn==-1)
					startColumn=12;
				startRow=15;
			}
			int y=startRow;
			if(y<TileMap.mapHeight)
			{
				int column=startColumn-1;
				if(column<0)
					column=12;
				// Moving left, the slot just left of the edge receives the map column before the
				// one now at the edge.
				int x = (scrollX >> 4)-1;
				if(x>=0)
					drawTile(column,y,tileMap[y][x],x);
			}
		}
	}
	void drawMap(Graphics g)
	{
		// x is the left edge's offset in the 208-pixel buffer. When x is above 32 the 176-pixel
		// view runs past the buffer's end, so a second copy at 208-x fills the rest; for example,
		// x=100 draws the wrapped part from screen x 108.
		int x = startRow+(startColumn<<4);
		g.drawImage(buffer,-x,-scrollY,Graphics.TOP|Graphics.LEFT); //draw first bit
		if(x>32) //we actually need to draw the extra bit
			g.drawImage(buffer,208-x,-scrollY,Graphics.TOP|Graphics.LEFT);
	}
}
