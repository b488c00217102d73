/*
 * Holds the state of one map object as public fields that other code reads and writes directly,
 * with its kind deciding which fields load sets. load fills it from a level byte record: bytes 0
 * to 4 give kind, state, param, row and column, and some kinds also read byte 5 as lives or extra.
 * The pixel position is then derived from the cell. load ends by calling setFrame, which keeps
 * frameIndex in step with state, param, variant and speed.
 */
import java.util.Stack;

public final class Actor 
{
	//角色在屏幕坐标系的位置
	public int posX;
	public int posY;
	
	// where drawObjects draws the actor on screen
	public int screenX;
	public int screenY;
	
	public byte frameIndex;//角色精灵的frameID
	public byte param;//精灵动作状态
	
	public int moveX;
	public int moveY;
	public byte speed;
	public byte fullSpeed;
	public static byte maxSpeed = 2;
	public byte bombLimit;
	public byte bombsPlaced;
	public byte flameLength;
	public Actor owner;
	// pixels moved per frame at speed 1
	public static int stepX = 4;
	public static int stepY = 4;
	public byte lives;
	public int extra;
	
	public byte row;//角色在地图的行
	public byte col;//角色在地图的列
	
	public byte[] lastCell = new byte[2];
	public byte[] pivot = new byte[2];
	
	public int slot;
	public boolean animEnded = false;
	public int[] directions = new int[] { -1, -1, -1, 0 };
	
	public static byte firstNoSlideKind = 0;
	public static byte lastNoSlideKind;
	public static byte firstBlockKind = 3;
	public static boolean[] breakable = new boolean[]{false, false, false, false, true, true, false, false, true, true, true, false, false, false, false, false, false, false};
	public static String[] boxNames = new String[]{"redbox", "bluebox", "bamboo", "glorietteLeft", "snowman", "stackofsnow", "glorietteRight", "mailBox", "zhong", "three", "two"};
	public static String[] itemNames = new String[]{"powerup", "bulletup", "speedup", "goldCoin", "silverCoin", "copperCoin", "pig"};
	
	public byte variant;
	public boolean seeksItem;
	public byte state;
	public byte slideDirection;
	public byte kind;
	public int fuse;
	public int[] coinCounts;
	public static byte fuseFrames = 30;
	public static byte feetOffset = -8;
	
	public Stack history;
	public byte waitFrames;
	public int[][] grid;
	
	/**
	 * Reads at least five bytes, and a sixth for kinds 1 to 15 and 17 to 20; variant is reset to 0
	 * before any frame is chosen.
	 */
	public final void load(byte[] aDataAction) 
	{
		this.kind = aDataAction[0];
		this.state = aDataAction[1];
        this.param = aDataAction[2];
        this.row = aDataAction[3];
        this.col = aDataAction[4];
        this.variant = 0;
        switch (this.kind) 
        {
        	case 0:// bomberman
        	{
    			// Kinds 0 to 2 are centred horizontally in their 24-pixel cell and anchored on the
    			// cell's bottom pixel row: row 2, column 3 gives posX 84, posY 71.
    			this.posX = (this.col * 24 + 12);
    			this.posY = ((this.row + 1) * 24 - 1);

    			//角色移动速度和加速度
	    		this.fullSpeed = 1;
	    		this.speed = 1;
	    		this.bombLimit = 1;
	    		this.bombsPlaced = 0;
    			
	    		this.flameLength = 1;
	    		
	    		this.slideDirection = -1;
	    		// Kind 0 always starts with 2 lives and three zeroed coin counters, unlike kinds 1
	    		// and 2, which take lives from the record.
	    		this.lives = 2;
    		   	this.coinCounts = new int[3];
        		this.coinCounts[2] = 0;
        		this.coinCounts[1] = 0;
        		this.coinCounts[0] = 0;
        		System.out.println("coin to zero");
        		break;
        	}
        	case 1:
        	case 2:
            {
            	// Kinds 1 and 2 always start at state 4 whatever byte 1 holds, and read byte 5 as
            	// lives.
            	this.state = 4;
            	this.waitFrames = 0;
            	this.seeksItem = false;
            	this.history = new Stack();
        		this.lives = aDataAction[5];
        		this.posX = (this.col * 24 + 12);
        		this.posY = ((this.row + 1) * 24 - 1);

				//角色移动速度和加速度
        		this.fullSpeed = 1;
        		this.speed = 1;
        		this.bombLimit = 1;
        		this.bombsPlaced = 0;

	    		this.flameLength = 1;

	    		this.slideDirection = -1;
	    		this.coinCounts = new int[3];
	    		this.coinCounts[2] = 0;
	    		this.coinCounts[1] = 0;
	    		this.coinCounts[0] = 0;
	    		break;
	    	}
            case 35:
            {
    			// Kind 35 starts its countdown from the shared fuseFrames value and gets a fresh 4
    			// by 4 int grid.
    			this.fuse = fuseFrames;
    			this.grid = new int[4][4];
    			break;
    		}
		    case 3:
		    case 4:
		    case 5:
		    case 6:
		    case 7:
		    case 8:
		    case 9:
		    case 10:
		    case 11:
		    case 12:
		    case 13:
		    case 14:
		    case 15:
		    case 17:
		    case 18:
		    case 19:
		    case 20:
		    {
		    	// These kinds keep byte 5 in extra and sit on the cell's left edge rather than its
		    	// centre, so row 2, column 3 gives posX 72, posY 71; kind 16 and unlisted kinds
		    	// get only bytes 0 to 4 and a frame.
		    	this.extra = aDataAction[5];
                this.posX = (this.col * 24);
                this.posY = ((this.row + 1) * 24 - 1);
            	break;
           	}
        }
      // The frame is set last so it sees the state chosen above, including the forced state 4 of
      // kinds 1 and 2.
      this.setFrame(this.state, this.param);
	}
     
	/**
	* setFrame
	* 参数---aIndex
	* 参数---aParam
	*/
	public final void setFrame(int aIndex, int aParam) 
	{
		// Frames come in groups of four per state, shifted by variant: state 2, param 3, variant 0
		// gives frame 11, while state 1 at a speed above 1 with variant 0 uses the group starting
		// at 28 instead.
		this.state = (byte)aIndex;
		this.param = (byte)aParam;
		if ((aIndex == 1) && (this.speed > 1) && (this.variant == 0)) 
		{
			this.frameIndex = (byte)(28 + aParam);
			return;
		}
		this.frameIndex = (byte)((aIndex + this.variant) * 4 + aParam);
	}
}
