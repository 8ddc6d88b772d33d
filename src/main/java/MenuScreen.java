/*
 * Runs the game's menus: setMenu builds the text rows for a menu id, update turns the key flags in
 * GameScreen into selection moves, scrolling and result codes, and paint draws the backdrop, title
 * and rows each frame. Rows come from a packed resource that points into GameScreen.strings. The
 * high-score table is the exception and is built in code. The drawing flag set during paint makes
 * setMenu wait, so rows are not replaced in the middle of a draw. The star and shot arrays are
 * static, so every instance shares them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
	/**
	 * Per font index, where index 0 is smallFont and 1 is mediumFont: itemOffsets is the first
	 * row's offset below the title band and also the highlight box height, and itemSpacing is the
	 * distance between rows.
	 */
	public static final int itemOffsets[] = new int[]{16,11};
	public static final int itemSpacing[] = new int[]{18,14};
	Font fonts[] = new Font[2];
	public static  String highScoreNames[]={
			"Funky.",
			"Jinn..",
			"Ars...",
			"Yulia.",
			"Max...",
			"a"
	};
	public static int highScores[] = new int[]{0,0,0,0,0,0};
	/**
	 * Updates left before a held up or down key may move the selection again; see update.
	 */
	int repeatDelay;
	private final int initialRepeat=3;
	
	GameScreen owner = null;
	int fontIndex;
	int selected; //the selected item
	int itemCount; //number of menu items
	/**
	 * Menu style read from the resource: 2 is a text page drawn left aligned with no highlight and
	 * ignores enter, 4 has its second piece word wrapped into several rows, and 0 ignores the
	 * clear key and hides the right marker.
	 */
	int menuType;//the menu style
	
	/**
	 * Row 0 is the title and rows 1 onward are the items, so item i is lines[i+1].
	 */
	String lines[] = new String[40];
	int scrollPos; //current scrollpos
	/**
	 * update sets scrollLimit as the target vertical offset, and paint moves scrollPos toward it a
	 * few pixels per frame.
	 */
	int scrollLimit; //scroll target
	int menuId=10; //the menu to display
	/**
	 * Menu to return to on the clear key; each change of menu stores the menu being left here.
	 */
	int previousMenuId;
	boolean drawing = false;
	public static Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static  Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	public static Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	byte tempBytes[] = new byte[1];
	byte tempBytes2[] = new byte[2];
	static int angle = 0;
	public static final int MAX_STARS=10;
	static int starX[] = new int[MAX_STARS];
	static int starY[] = new int[MAX_STARS];
	static int starSpeed[] = new int[MAX_STARS];
	static int starPhase[] = new int[MAX_STARS];
	static int starSize[] = new int[MAX_STARS];
	
	//falling shots
	public static final int MAX_SHOTS=30;
	static int shotX[] = new int[MAX_SHOTS];
	static int shotY[] = new int[MAX_SHOTS];
	static int shotTimer[] = new int[MAX_SHOTS];
	static int shotCount;
	
	/**
	 * 176x182 off-screen backdrop, filled with a gradient when menu 0 is loaded and drawn at the
	 * start of every paint.
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;
	char textBuffer[] = new char[400];
	
	public static boolean backdropReady = false;
	
	public MenuScreen(GameScreen parent)
	{
		owner=parent;
		
		fonts[0] = smallFont;
		fonts[1] = mediumFont;
		
		buffer = Image.createImage(176,182);
		bufferGraphics = buffer.getGraphics();
		
		//init star data
		for(int i=0;i<MAX_STARS;i++)
		{
			starX[i] = GameLevel.randomInt(176);
			starSpeed[i] = GameLevel.randomInt(3)+1;
			starPhase[i] = 0;
			starY[i] = GameLevel.randomInt(102)+50;
			starSize[i] = GameLevel.randomInt(2);
		}
		shotCount = 0;
	}
	
	/**
	 * Loads the rows, style, font and item count for menu id. Called with the current id, it keeps
	 * the selection and scroll but rebuilds the text, which the flags menu uses to refresh its
	 * values.
	 */
	public void setMenu(int id)
	{	
		GameScreen.clearPressed = false;
		GameScreen.enterPressed = false;
		while(drawing==true);//wait until the menu has stopped being drawn
		
		if(id==0)
		{
			backdropReady=true;
			int i=0;
			while (i<182)
			{
			   // Blue rises with the row, from 0 at the top to 255*181/182 = 253 at the bottom;
			   // row 91 gets 127.
			   bufferGraphics.setColor(0,0,255*i/182);
			   bufferGraphics.drawLine(0,i,176,i);
			   i++;
			}
		}
		if(id!=menuId) // loading a new menu
		{
			previousMenuId = menuId;
			menuId=id;
			scrollPos=0;
			scrollLimit=0;
			selected=0;
			for(int i=0;i<40;i++)
				lines[i]=null;

			System.gc();
		}
		
		// The high-score page pads each name with the fewest dots that make name, dots and score
		// together reach 150 pixels. paint draws the score itself right aligned, and style 2 makes
		// the page non-selectable.
		if(id==5) //special fake menu for the high-score table
		{
			lines[0] = GameScreen.strings[10];
			fontIndex=0;
			for(int i=0;i<40;i++)
				textBuffer[i]='.';
			for(int i=0;i<5;i++) //create the name items
			{
				int width = fonts[fontIndex].stringWidth(highScoreNames[i] + highScores[i]);
				if(width<150)
				{
					int dots=1;
					while (fonts[fontIndex].charsWidth(textBuffer,0,dots) + width < 150)
					{ 
						dots++;
					}
					lines[i+1]=highScoreNames[i]+String.valueOf(textBuffer,0,dots);
				}
				else
					lines[i+1]=highScoreNames[i];
			}
			itemCount=5;
			selected=0;
			menuType=2;
			return;
		}
		
		try {
			InputStream cs=null;
			// Resource layout: a table of two-byte little-endian offsets, one per menu id, each
			// giving how far past its own entry that menu's header starts. The header is ASCII
			// digits split by backslashes: style, item count, font index, and the index of the
			// text in GameScreen.strings.
			cs=getClass().getResourceAsStream("/menu");

			//find the menu info by going to the correct point in the file
			cs.skip(id*2);
			cs.skip(cs.read()+(cs.read()<<8));
			//get this menu's info
			menuType=cs.read()-'0';
			cs.read(tempBytes);
			
			
			if(tempBytes[0]!='\\')
				return; //bad format
			itemCount = cs.read()-'0';
			// A second digit before the separator makes a two-digit value, e.g. '1' then '2' gives
			// 12.
			cs.read(tempBytes);
			if(tempBytes[0]!='\\')
			{
				itemCount*=10;
				itemCount += tempBytes[0]-'0';
				cs.read(tempBytes);
			}
			fontIndex=cs.read()-'0';
			cs.read(tempBytes);
			if(tempBytes[0]!='\\')
				return;
			
			int stringIndex = cs.read()-'0';
			cs.read(tempBytes);
			if(tempBytes[0]!='\\')
			{
				stringIndex*=10;
				stringIndex += tempBytes[0]-'0';
				cs.read(tempBytes);
			}
			//now the text (char length is 2 in java)
			int index=0;
			// The text is split at '/' characters: the first piece is the title and each later
			// piece is a row. At this point itemCount still counts the title.
			for(int rows=0;rows<itemCount;rows++)
			{
				int l=0;
				char c = GameScreen.strings[stringIndex].charAt(index++);
				while(c!='/')
				{
					textBuffer[l++] = c;
					c = GameScreen.strings[stringIndex].charAt(index++);
				}
				
				// For style 4 the second piece is wrapped. A row ends at an '&' or when the run of
				// words from wordStart is wider than 176 pixels, and k holds the length up to the
				// last whole word, so the row breaks before the word that overflowed.
				if(menuType==4 && rows==1)	//word wrap menu line
				{
					boolean multiline = true;
					int found=1; //found the first word
					//l = length of string
					//k = length of current word
					//wordStart = where the current word starts
					//rowCount = current row being written to
					int k=0;
					int wordStart=0;
					int rowCount=1;
					while (multiline)
					{
						while(textBuffer[wordStart+found]!=' '&&textBuffer[wordStart+found]!='&')
						{
							found++;
						}
						//received a space - this is our word
						if((fonts[fontIndex].charsWidth(textBuffer,wordStart,found)>176) && fonts[fontIndex].charsWidth(textBuffer,wordStart,found)>146 || textBuffer[wordStart+found]=='&')
						{
							// On '&' the whole run is taken, and a leading '&' left over from the
							// previous break is dropped.
							if(textBuffer[wordStart+found]=='&')
								k=found;
							if(textBuffer[wordStart]=='&')
							{
								wordStart++;
								k--;
							}
							//word ends on edge so go to new line
							lines[rowCount] = new String(textBuffer,wordStart,k);
							found=1;
							wordStart+=k;
							k=0;
							rowCount++;
						}
						else
						{
							// new lines[x] is string from wordstart + k
							//start again
							k=found;
							found++;
						}
					
						
						// At the end of the text the rest becomes the last row. Setting rows past
						// itemCount ends the outer loop, so later pieces are not read, and the
						// page is then shown as style 2.
						if(wordStart+found>=l)
						{
							if(textBuffer[wordStart]=='&')
								wordStart++;
							lines[rowCount] = new String(textBuffer,wordStart,found-1);
							rowCount++;
							multiline = false;
							itemCount=rowCount;
							rows=itemCount+2;
							menuType=2; //show as all left aligned
						}
					}
					
				}
				else
					lines[rows] = new String(textBuffer,0,l);
				System.gc();
			}
			cs.close();
			cs=null;
			System.gc();
			// From here itemCount is the number of item rows, excluding the title.
			itemCount--; //start at zero;
			
			// The flags menu shows each of the first two flags' current value after its label:
			// strings[4] when set, strings[5] when not.
			if(menuId==1)
			{
				
				for(int i=0;i<2;i++)
				{
					//append text
					lines[i+1] = lines[i+1] + " " + (GameScreen.flags[i] ? GameScreen.strings[4]:GameScreen.strings[5]) ; //yes : no
				}
			}
			System.gc();
		}
		catch(Exception e)
		{
			//will throw exception but hey ho...
		}
	}
	/**
	 * Called once per frame; returns 0 for nothing, 10 to start the game, 20 for the level code,
	 * 999 to quit, 11 for clear on menu 4, and 1 when clear leaves the flags menu.
	 */
	public int update()
	{
		if(repeatDelay>0)
			repeatDelay--;
		
		if(GameScreen.clearPressed&&menuType!=0)
		{
			GameScreen.clearPressed=false;
		switch(menuId)
			{
			case 4: return (11);
			}
			// setMenu stores the menu being left in previousMenuId, so the test below sees 1 when
			// the flags menu was just closed, and a second clear goes back to the menu just left.
			setMenu (previousMenuId);
			if(previousMenuId==1)
				return(1); //flag exit
		}
		if(GameScreen.enterPressed&&menuType!=2) //not the centered menu type
		{
			GameScreen.enterPressed=false;
			if(menuId==1) //flags
			{
				GameScreen.flags[selected] = !GameScreen.flags[selected];
				setMenu(menuId); //reload---
			}
			// Menus 0 and 4 share one layout: positions 0, 1 and 6 return codes to GameScreen, and
			// the others open sub menus.
			if(menuId==0 || menuId==4)
			{
				switch(selected)
				{

				case 0:	return (10); //start game
				case 1: return (20); //level code	
				case 2:	setMenu (5);	break; //high scores
				case 3:	setMenu (1);	break; //flags
				case 4:	setMenu (2);	break;//key config
				case 5:	setMenu (3);	break;//options
				case 6: return(999); //quit

				}
				
			}
		}
		// A move sets repeatDelay to 3 and the decrement at the top brings it back to 0 three
		// updates later, so a held key moves the selection every third update.
		if (GameScreen.downPressed && repeatDelay==0)
		{
			repeatDelay=initialRepeat;
						if (menuType != 2)
			{
				if(selected<itemCount-1)
				{
						selected++;
						// pos is the centre of the row below the new selection. Once it passes
						// 168, the bottom of the row area, the target scroll moves up by one row.
						// For example, font 0 with selected 7 gives 16+22+8*18+0+9 = 191 > 168.
						int pos = itemOffsets[fontIndex] + 22 + (selected + 1) * itemSpacing[fontIndex] + scrollLimit + (itemSpacing[fontIndex]>>1);
						if (pos > 168)
						{
							//add diff to limit
							scrollLimit -= itemSpacing[fontIndex];
						}
				}
			}
			else
			{
				//scroll without pause
				boolean doMore=true;
				// On text pages the selection is only a hidden cursor, so it is stepped until the
				// view really scrolls by one row, which makes each press scroll the text.
				while(doMore==true)
				{
					if(selected<itemCount-1)
					{
							selected++;
							int pos = itemOffsets[fontIndex] + 22 + (selected + 1) * itemSpacing[fontIndex] + scrollLimit + (itemSpacing[fontIndex]>>1);
							if (pos > 168)
							{
								//add diff to limit -- stop looping
								scrollLimit -= itemSpacing[fontIndex];
								doMore = false;
							}
					}
					else
						doMore=false;
				}
			}
		}
		if (GameScreen.upPressed && repeatDelay==0)
		{
			repeatDelay=initialRepeat;
						if (menuType != 2)
			{			
				if(selected>0)
				{
						selected--;
						// Mirror of the down case: the row above the new selection is tested
						// against 22, the top of the row area.
						int pos = itemOffsets[fontIndex] + 22 + (selected - 1) * itemSpacing[fontIndex] + scrollLimit  + (itemSpacing[fontIndex]>>1);
						if (pos < 22)
							scrollLimit += itemSpacing[fontIndex];
				}
			}
			else
			{
						boolean doMore=true;
				while(doMore==true)
				{			
					if(selected>0)
					{
							selected--;
							int pos = itemOffsets[fontIndex] + 22 + (selected - 1) * itemSpacing[fontIndex] + scrollLimit  + (itemSpacing[fontIndex]>>1);
							if (pos < 22)
							{
								scrollLimit += itemSpacing[fontIndex];
								doMore = false;
							}
					}
					else
						doMore=false;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Stars move right by their own speed and, once past x 176, restart 50 or more pixels left of
	 * the screen with a new row, speed and size frame.
	 */
	public void drawBackdrop(Graphics g)
	{
		g.drawImage(buffer,0,0,0);
		
		if(backdropReady == true)
		{
			//draw stars
			Sprite sprite = GameLevel.sprites[5];
			for(int star=0;star<MAX_STARS;star++)
			{
				starX[star]+=starSpeed[star];
				starPhase[star]+=starPhase[star];
				
				//if the star goes over the screen... make new star at left
				if(starX[star]>176)
				{
					starX[star] = -50-GameLevel.randomInt(50);
					starSpeed[star] = GameLevel.randomInt(3)+1;
					starPhase[star] = 0;
					starY[star] = GameLevel.randomInt(102)+50;
					starSize[star] = GameLevel.randomInt(2);
				}
				sprite.setPosition(starX[star],starY[star]);
				sprite.setFrame(starSize[star]);
				sprite.draw(g);
			}
			//draw all shooting stars
			sprite = GameLevel.effectSprites[0];

			// Each shot's drawn timer cycles -1, 0, 1, 2 and then -2 at a new random spot, so its
			// frames run 1, 0, 1, 2, 2.
			for(int shot=0;shot<shotCount;shot++)
			{
				shotTimer[shot]++;
				if(shotTimer[shot]>2)
				{
					shotX[shot]= GameLevel.randomInt(176);
					shotY[shot]=GameLevel.randomInt(GameLevel.randomInt(GameLevel.randomInt(100)));
					shotTimer[shot]=-2;
				}
				sprite.setPosition(shotX[shot],shotY[shot]);
				sprite.setFrame(Math.abs(shotTimer[shot]));
				sprite.draw(g);
			}
			// One new shot is added per frame until MAX_SHOTS are active.
			if(shotCount<MAX_SHOTS)
			{
				shotX[shotCount] = GameLevel.randomInt(76)+50;
				shotY[shotCount]= GameLevel.randomInt(15) - 2;
				shotTimer[shotCount]=-2;
				
				shotCount++;
			}
		}
	}
	/**
	 * A paint that starts while another is running returns at once; the flag also holds off
	 * setMenu until the rows are drawn.
	 */
	public void paint(Graphics g)
	{
		if(!drawing)
			drawing=true;
		else
			return;
		//clear background
		drawBackdrop(g);
		
		angle+=5;
		if(angle>=360)
			angle-=360;
			
		//scroll and draw menu items
		if(scrollLimit>scrollPos)
			{
			// scrollPos moves toward scrollLimit by 4 pixels per frame and stops on it, e.g. 0 to
			// -18 goes -4, -8, -12, -16, -18.
			scrollPos+=4;
				if(scrollLimit<scrollPos)
					scrollPos=scrollLimit;
			}
		else 			if(scrollLimit<scrollPos)
			{
				scrollPos-=4;
				if(scrollLimit>scrollPos)
					scrollPos=scrollLimit;
			}
			
			
		//draw headings
		g.setClip(0, 0, 176,182);
		g.setColor(0xFFFF00);		
	    g.setFont(mediumFont);

	    //draw left and right arrows
		if(menuType!=2)
		{
			// The left marker shows unless the page is style 2, and the right marker shows when
			// the style is above 0. Each is drawn first in black one pixel down and right as a
			// shadow.
			g.setColor(0);
			g.drawString(GameScreen.strings[6],2,162,0);
	        g.setColor(0xFFFF00);		
			g.drawString(GameScreen.strings[6],1,161,0);
		}
		if(menuType>0)
		{
			g.setColor(0);
			g.drawString(GameScreen.strings[7],151,162,0);
	        g.setColor(0xFFFF00);		
			g.drawString(GameScreen.strings[7],150,161,0);
		}

        //draw menu title
		
			g.setFont(largeFont);
			// The title is drawn three times, black, then dark yellow, then yellow, each one pixel
			// further up and left, for a shaded edge.
			g.setColor(0);
			g.drawString(lines[0],90,20-itemOffsets[0]+2,Graphics.HCENTER | Graphics.TOP);
	        g.setColor(0xAAAA00);		
			g.drawString(lines[0],89,20-itemOffsets[0]+1,Graphics.HCENTER | Graphics.TOP);
	        g.setColor(0xFFFF00);		
			g.drawString(lines[0],88,20-itemOffsets[0],Graphics.HCENTER | Graphics.TOP);


			//clip to the menu entry area
			g.setClip(0, 22, 176,146);
			
			//draw each menu item
			g.setFont(fonts[fontIndex]);
			// Rows start below the 22-pixel title band, shifted by the scroll. Rows at or above
			// stop are skipped, and drawing ends once pos passes 168, the bottom of the clip.
			int pos= 22 + itemOffsets[fontIndex] + scrollPos;
			int stop = 22  - itemOffsets[fontIndex];
			
			int i=0;
			while(i<itemCount && pos<=168)
			{
				if(pos>stop)
				{
					// The selected text is drawn two pixels higher than its shadow so it sits on
					// the raised highlight box.
					if(i==selected && menuType!=2)
					{
						//draw a rectangle to highlight
						int w = fonts[fontIndex].stringWidth(lines[i+1]);
						
						g.setColor(0x000000); //shadow
						g.fillRoundRect(10,pos,158,itemOffsets[fontIndex],5,5);
						g.setColor(0xAAAA88);
						g.fillRoundRect(10,pos-2,156,itemOffsets[fontIndex],5,5);						
						g.setColor(0xFFFF00);
					}
					else
						g.setColor(0xFFFF00);
					
					if(menuType==2)
					{
						g.setColor(0);
						g.drawString(lines[i+1],7,pos+2,Graphics.LEFT | Graphics.TOP);
						g.setColor(0xFFFF00);
						g.drawString(lines[i+1],5,pos,Graphics.LEFT | Graphics.TOP);
						// High scores are right aligned so that they end at x 160.
						if(menuId==5)
						{
							String valname=String.valueOf(highScores[i]);
							int w = fonts[fontIndex].stringWidth(valname);
							g.drawString(valname,160-w,pos,Graphics.LEFT | Graphics.TOP);
							
						}
						
					}
					else
					{
						if(i==selected)
						{
							g.setColor(0);
							g.drawString(lines[i+1],25,pos,Graphics.LEFT | Graphics.TOP);
							g.setColor(0xFFFF00);
							g.drawString(lines[i+1],23,pos-2,Graphics.LEFT | Graphics.TOP);
						}
						else
						{							
							g.setColor(0);
							g.drawString(lines[i+1],27,pos+2,Graphics.LEFT | Graphics.TOP);
							g.setColor(0xFFFF00);
							g.drawString(lines[i+1],25,pos,Graphics.LEFT | Graphics.TOP);
						}
					}

				}
				pos+=itemSpacing[fontIndex];
				i++;
			}
			drawing=false;
	}
}
