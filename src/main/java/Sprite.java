import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private Image image;
	private short offsetX[]; //frame in image strip
	public short width[];
	public short height[];
	public byte posX[]; //x and y offsets used for drawing the frames
	public byte posY[];
	
	public int frame;		// current frame
	public int frameCount;	//no. of frames
	
	public int x; //sprite x and y screen coords (add frame offset when drawing)
	public int y;
	
	public boolean loaded;
	
	/**
	 * A failed load leaves loaded false, so draw only resets the clip. The .nfo holds a frame
	 * count byte, then two-byte low-first strip offsets, then one byte per frame each for signed x
	 * and y offsets, widths and heights.
	 */
	public Sprite(String filename)
	{
		
		try
		{
			image = Image.createImage("/"+filename+".png");
			//read .NFO Info
			InputStream stream = getClass().getResourceAsStream("/"+filename+".nfo");
			frameCount=stream.read();
			offsetX = new short[frameCount];
			width = new short[frameCount];
			height = new short[frameCount];
			posX = new byte[frameCount];
			posY = new byte[frameCount];
			
			for (int j=0;j<frameCount;j++)
				offsetX[j]=(short)(stream.read()+(stream.read()<<8));

			stream.read(posX);
			stream.read(posY);
			
			for (int j=0;j<frameCount;j++)
				width[j]=(short)stream.read();
			
			for (int j=0;j<frameCount;j++)
				height[j]=(short)stream.read();
			
			
		    stream.close();
		    stream=null;
		    
		    x=0;
		    y=0;
		    frame=0;
		    
		    loaded=true;
		    System.gc();
		}
		catch(Exception e)
		{
			System.out.println("Sprite constructor exception: "+filename +" - "+e);
		}
	}
	public void setPosition(int posX, int posY)
	{
		this.x=posX;
		this.y=posY;
	}
	public void setFrame(int frame)
	{
		this.frame=frame;
	}
	public void draw(Graphics g)
	{
		if(loaded)
		{
			int w;
			int h;
			int _x = x + posX[frame];
			if(_x>176)
				return;
				
			
			
			int _y = y + posY[frame];

			w = width[frame];
			//cut if part of sprite if it's off the screen
			if(_x+w>176)
				w=176-_x;
			h = height[frame];
			if(_y+h>182)
				h=182-_y;

			if(w<=0)
				return;
			if(h<=0)
				return;
			// The whole strip is drawn shifted left by the frame's offset and clipped to one
			// frame. A frame at 32, 16 wide, drawn at x 100 clips 100..116 and places the strip at
			// 68.
			g.setClip(_x,_y,w,h);
			g.drawImage(image,(_x-offsetX[frame]),_y,Graphics.TOP|Graphics.LEFT);
			
		}
		// The clip is reset on every path, so later drawing sees the full 176x182 area.
		g.setClip(0,0,176,182);
	}
	public void drawShifted(Graphics g,int shift)
	{
		//draw this sprite and shift the whole image
		//by the given value (up is negative)
		boolean up = false;

		if(shift<0)
			up = true;

		shift = Math.abs(shift);
		if(loaded)
		{
			int w;
			int h;
			int _x = x + posX[frame];
			if(_x>176)
				return;
			
			int _y = y + posY[frame];
			if(_y>182)
				return;

			w = width[frame];
			h = height[frame];
			if(_x+w>176)
				w=176-_x;
			if(up == true)
			{
				if(_y+h>182)
					h=182-_y;
				// Up shifts trim the frame by shift each way and move the image up and left to
				// match.
				w-=shift;
				h-=shift;
			}
			else
			{
				if(_y+h > shift)
					h=shift-_y;
			}
			if(h<=0)
				return;
			g.setClip(_x,_y,w,h);
			if(up==false)
				g.drawImage(image,(_x-offsetX[frame]),_y,Graphics.TOP|Graphics.LEFT);
			else					//allow for restricted cliparea -- stops from shifting to the right
											// and removing width of shift from width to move left
				g.drawImage(image,(_x-offsetX[frame])-shift,_y-shift,Graphics.TOP|Graphics.LEFT);
			
		}
		g.setClip(0,0,176,182);
	}
	public void drawWithin(Graphics g,int _x,int _y,int w2)
	{
		//calculate actual place to draw (sprite.x + the pos value of this frame)
		//add Dims to _x and _y and if > display size then return
		//the sprite is cut off at the right edge w2

		if(loaded)
		{
			_x = _x + posX[frame];
			if(_x>176)
				return;
			
			_y = _y + posY[frame];
			if(_y>182)
				return;
			int h = height[frame];
			int w = width[frame];
			// The right edge is w2 rather than the screen edge.
			if(_x+w > w2)
				w=w2-_x;
			if(w<=0)
				return;
			if(_y+h>182)
				h=182-_y;
			
			g.setClip(_x,_y,w,h);
			g.drawImage(image,_x-offsetX[frame],_y,Graphics.TOP|Graphics.LEFT);
		}
		
		g.setClip(0,0,176,182);
	}
}
