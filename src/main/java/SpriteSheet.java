/*
 * Loads one sprite sheet, a PNG image plus a binary description of rectangles, composed frames and
 * timed animations, and draws composed frames with DirectGraphics flips and rotations. A frame is
 * a list of parts, each naming a source rectangle, a transform and a signed offset from the draw
 * point. Playback state lives in a caller-owned int array of four slots: current frame id,
 * animation index, position and tick count. setAnim resets that array and advanceAnim steps it
 * once per call, while the static screen size is shared by every sheet.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet 
{
	public static short screenWidth;
	public static short screenHeight;
	public Image image;//sprite文件加载到Image对象中
	public short[] frameRects;//sprite文件中frame的位置和长宽
	public byte[][] animations;//sprite文件中frame的播放顺序和时间
	public byte[] animLengths;//每个animation的帧数
	public byte[][] boxes;//在内存中开辟数组保存sprite文件中的box信息
	public byte[][] hurtBoxes;
	public byte[][] hitBoxes;
	
	/**
	 * Each new sheet overwrites the shared screen size used to restore the clip after drawing.
	 */
	public SpriteSheet(short w, short h) 
	{
		screenWidth = w;
		screenHeight = h;
	}
	
	/**
	 * The .bin layout read here is an unsigned short count of rectangles with four unsigned bytes
	 * each (x, y, width, height), then an unsigned short count of frames. Each frame has optional
	 * 4-byte hurt and hit boxes picked by aSpriteType (1 hurt, 2 hit, 3 hurt then hit, 0 none),
	 * then a byte part count and four bytes per part. Last come an unsigned short count of
	 * animations, each a byte length and that many (frame, duration) byte pairs.
	 */
	public final void loadSprite(String aFileName, int aSpriteType) 
	{
		try
		{
			this.image = GameUtils.loadImage("/Image/Game/" + aFileName + ".png");
			DataInputStream aDataStream;
			int aRectCount = (aDataStream = new DataInputStream(getClass().getResourceAsStream("/Image/Game/" + aFileName + ".bin"))).readUnsignedShort();
			this.frameRects = new short[aRectCount * 4];
			for (int i = 0;	i < aRectCount; i++) 
			{
				this.frameRects[(4 * i)] = (short)(0xFF & aDataStream.readUnsignedByte());//X
				this.frameRects[(4 * i + 1)] = (short)(0xFF & aDataStream.readUnsignedByte());//Y
				this.frameRects[(4 * i + 2)] = (short)(0xFF & aDataStream.readUnsignedByte());//Width
				this.frameRects[(4 * i + 3)] = (short)(0xFF & aDataStream.readUnsignedByte());//Height
			}
			int aBoxCount = aDataStream.readUnsignedShort();
			this.boxes = new byte[aBoxCount][];
			switch (aSpriteType)
			{
				case 0:
				break;
				case 1:
				this.hurtBoxes = new byte[aBoxCount][];
				break;
				case 2:
				this.hitBoxes = new byte[aBoxCount][];
				break;
				case 3:
				this.hurtBoxes = new byte[aBoxCount][];
				this.hitBoxes = new byte[aBoxCount][];
				break;
				// Any other type prints a message and returns with image, rectangles and an
				// unfilled boxes array set, and no animations.
				default:
				System.out.println("read box mode corrupt!!");
				return;
			}
			for (int j = 0; j < aBoxCount; j++) 
			{
				switch (aSpriteType) 
				{
					case 0:
					{
						break;
					}
					case 1:
					{
						this.hurtBoxes[j] = new byte[4];
						aDataStream.readFully(this.hurtBoxes[j], 0, 4);
						break;
					}
					case 2:
					{
						this.hitBoxes[j] = new byte[4];
						aDataStream.readFully(this.hitBoxes[j], 0, 4);
						break;
					}
					case 3:
					{
						this.hurtBoxes[j] = new byte[4];
						aDataStream.readFully(this.hurtBoxes[j], 0, 4);
						this.hitBoxes[j] = new byte[4];
						aDataStream.readFully(this.hitBoxes[j], 0, 4);
						break;
					}
				}
				int aPartCount = aDataStream.readUnsignedByte();
				this.boxes[j] = new byte[aPartCount * 4];
				aDataStream.readFully(this.boxes[j], 0, aPartCount * 4);
			}
			int aAnimCount = aDataStream.readUnsignedShort();
			this.animLengths = new byte[aAnimCount];
			this.animations = new byte[aAnimCount][];
			for (int k = 0; k < aAnimCount; k++)
			{
				int aAnimLength = aDataStream.readUnsignedByte();
				this.animLengths[k] = (byte)aAnimLength;
				this.animations[k] = new byte[aAnimLength * 2];
				aDataStream.readFully(this.animations[k], 0, aAnimLength * 2);
			}
			aDataStream.close();
			System.gc();
			System.out.println(aFileName + " loading completed");
			return;
		} 
		catch(Exception ex) 
		{
			// A failure partway is only printed, leaving whatever fields were already assigned.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the frame id stored at an animation position, read as unsigned, or -1 when the
	 * animation or position is out of range.
	 */
	private int getFrame(int aAnim, int aPos) 
	{
		if ((aAnim >= 0) && (aAnim < this.animLengths.length)) 
		{
			if ((aPos >= 0) && (aPos < this.animLengths[aAnim])) 
			{
				return 0xFF & this.animations[aAnim][(aPos << 1)];
			}
			return -1;
		}
		return -1;
	}
	
	public final void release() 
	{
		this.image = null;
		this.frameRects = null;
		this.animations = null;  
		this.animLengths = null;
		this.boxes = null;
		this.hurtBoxes = null;
		this.hitBoxes = null;
		System.gc();
	}
	
	public final void drawFrame(Graphics g, int posx, int posy, int aFrameIdx) 
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		byte[] aFrame = this.boxes[aFrameIdx];
		for (int i = 0; i < this.boxes[aFrameIdx].length; i += 4) 
		{
			// Shifting the part's rectangle index left by 2 turns it into an offset into
			// frameRects, which holds four shorts per rectangle.
			int aFrameId = (0xFF & aFrame[i]) << 2;
			int aTransform = 0xFF & aFrame[(i + 1)];
			int aPartX = this.frameRects[aFrameId];
			int aPartY = this.frameRects[(aFrameId + 1)];
			int aPartWidth = this.frameRects[(aFrameId + 2)];
			int aPartHeight = this.frameRects[(aFrameId + 3)];
			boolean aFlipX = (aTransform & 0x1) != 0;
			boolean aFlipY = (aTransform & 0x2) != 0;
			int aBaseX = posx;
			int aBaseY = posy;
			aBaseX += aFrame[(i + 2)];
			aBaseY += aFrame[(i + 3)];
			// Flip bits 1 and 2 move the part's top-left back by its width or height, so a flipped
			// part extends left or up from its offset; the bits also apply to transforms 5 to 7.
			aBaseX -= (aFlipX ? aPartWidth : 0);
			aBaseY -= (aFlipY ? aPartHeight : 0);
			// Every branch clips to the part's screen rectangle and draws the whole image shifted
			// so the source rectangle falls under the clip, then resets the clip to the full
			// screen rather than to the clip in effect before.
			if (aTransform == 0) 
			{
				g.setClip(aBaseX, aBaseY, aPartWidth, aPartHeight);
				dg.drawImage(this.image, aBaseX - aPartX, aBaseY - aPartY, 0, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
			} 
			else if (aTransform == 1)
			{
				g.setClip(aBaseX, aBaseY, aPartWidth, aPartHeight);
				// A flipped image mirrors source x: with image width 100, a part at x 10 and width
				// 20 starts 100 - 30 = 70 from the left edge of the mirrored image.
				dg.drawImage(this.image, aBaseX - (this.image.getWidth() - (aPartX + aPartWidth)), aBaseY - aPartY, 0, DirectGraphics.FLIP_HORIZONTAL);
				g.setClip(0, 0, screenWidth, screenHeight);
			} 

			else if (aTransform == 2)
			{
				g.setClip(aBaseX, aBaseY, aPartWidth, aPartHeight);
				dg.drawImage(this.image, aBaseX - aPartX, aBaseY - (this.image.getHeight() - (aPartY + aPartHeight)), 0, DirectGraphics.FLIP_VERTICAL);
				g.setClip(0, 0, screenWidth, screenHeight);
			} 
			else if (aTransform == 3) 
			{
				g.setClip(aBaseX, aBaseY, aPartWidth, aPartHeight);
				dg.drawImage(this.image, aBaseX - (this.image.getWidth() - (aPartX + aPartWidth)), aBaseY - (this.image.getHeight() - (aPartY + aPartHeight)), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			else if (aTransform == 4) 
			{
				g.setClip(aBaseX, aBaseY, aPartWidth, aPartHeight);
				// Transforms 4 to 7 pass rotation manipulations, so image height stands in for
				// width in the source offsets, while the clip still uses the unrotated part width
				// and height.
				dg.drawImage(this.image, aBaseX - aPartY, aBaseY - aPartX, 0, 8462);
				g.setClip(0, 0, screenWidth, screenHeight);
			} 
			else if (aTransform == 5) 
			{
				g.setClip(aBaseX, aBaseY, aPartWidth, aPartHeight);
				dg.drawImage(this.image, aBaseX - (this.image.getHeight() - (aPartY + aPartHeight)), aBaseY - aPartX, 0, 270);
				g.setClip(0, 0, screenWidth, screenHeight);
			} 
			else if (aTransform == 6) 
			{
				g.setClip(aBaseX, aBaseY, aPartWidth, aPartHeight);
				dg.drawImage(this.image, aBaseX - aPartY, aBaseY - (this.image.getWidth() - (aPartX + aPartWidth)), 0, 90);
				g.setClip(0, 0, screenWidth, screenHeight);
			} 
			else if (aTransform == 7) 
			{
				g.setClip(aBaseX, aBaseY, aPartWidth, aPartHeight);
				dg.drawImage(this.image, aBaseX - (this.image.getHeight() - (aPartY + aPartHeight)), aBaseY - (this.image.getWidth() - (aPartX + aPartWidth)), 0, 16654);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}
	
	/**
	 * Counts ticks at the current position, and once the count reaches that position's duration
	 * byte it moves on, wrapping to 0 and returning true on the wrap. With durations {2, 3}, the
	 * second call moves to position 1 and the fifth wraps back to 0.
	 */
	public final boolean advanceAnim(int[] aAnimState) 
	{
		boolean aRepeated = false;
		aAnimState[3]++;
		if (aAnimState[3] < this.animations[aAnimState[1]][((aAnimState[2] << 1) + 1)]) 
		return false;
		aAnimState[2]++;
		if (aAnimState[2] > this.animLengths[aAnimState[1]] - 1) 
		{
			aAnimState[2] = 0;
			aRepeated = true;
		}
		aAnimState[0] = getFrame(aAnimState[1], aAnimState[2]);
		aAnimState[3] = 0;
		return aRepeated;
	}
	
	/**
	 * Switching to the animation already playing is ignored unless aReset is set, returning
	 * defaultReturn; any real switch restarts at position 0, tick 0, and returns false.
	 */
	public final boolean setAnim(int aType, boolean aReset, int[] aAnimState, boolean defaultReturn) 
	{
		if ((aType == aAnimState[1]) && (!aReset)) 
		return defaultReturn;
		aAnimState[1] = aType;
		aAnimState[2] = 0;
		aAnimState[3] = 0;
		aAnimState[0] = getFrame(aAnimState[1], aAnimState[2]);
		return false;
	}
}
