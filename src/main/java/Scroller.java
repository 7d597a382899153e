import javax.microedition.lcdui.Image;

/**
 * Tracks a sprite's position and a progress value along a track of trackLength split into five
 * lanes. It also keeps a lateral value that rises, then drops in bursts.
 */
public class Scroller
{
	private Image[] frames; // Image frame
	private int frameWidth = 0;
    private int frameHeight = 0;
    private int offset = 0;
    private int x;
    private int y;
    private int progress = 0;
    private int trackLength = 130;
    private int step = 2;
    private int lateral = 0;
    private int maxLateral = 140;
    private int lane = 1;
    private int segmentCount = 5;
    private int laneThresholds[];
    private int tickCounter;
    private int timer = 0;
    private int value;
    private int counter;
    Scroller(Image[] frames)
    {
    	this.x = 0;
        this.y = 0;
        this.progress = 0;
        this.offset = 0;
        this.frames = frames;
        // frames must hold at least one image; the reported size starts from frame 0.
        this.frameWidth = this.frames[0].getWidth();
        this.frameHeight = this.frames[0].getHeight();
        laneThresholds = new int[segmentCount];
        for(int i = 0; i < segmentCount; i++)
        {
        	// Uses integer division, so with trackLength 130 the thresholds are 26, 52, 78, 104
        	// and 130. They are fixed here; a later setTrackLength leaves them as they were.
        	laneThresholds[i] = (trackLength / segmentCount) * (i + 1);
        	System.out.println("shiftPace[" + i + "]:" + laneThresholds[i]);
        }
    }
    public javax.microedition.lcdui.Image imageAt(int i) // Image at a particular frame
    {
        // The reported frame size follows the last frame fetched here.
        this.frameHeight = this.frames[i].getHeight();
        this.frameWidth = this.frames[i].getWidth();
        return this.frames[i];
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    public int getLane()
    {
    	return lane;
    }

    public int getOffset() {
        return this.offset;
    }
    public void shiftOffset(int a)
    {
        // Adding happens only while offset is within -50..50, so one call can carry it past a
        // bound (48 + 5 = 53). The next call then clamps it to 50 instead of adding.
        if(this.offset>=-50 && this.offset<=50)
        	this.offset += a;
        else
        {
        	if(this.offset<-50)
        		this.offset = -50;
        	if(this.offset>50)
        		this.offset = 50;
        }	
        
    }

    public void advance()
    {
    	// 计时未结束时只减小 lateral
    	if(timer != 0)
    	{
    		lateral -= 8;
    		timer--;
    		return;
    	}
    	
    	if(lateral < maxLateral)
    		lateral+=5;
    	if(lateral >= maxLateral)
    		lateral = maxLateral;
    	// Near the cap, while lane is below 5, this starts a 10-call cooldown. Each of those calls
    	// lowers lateral by 8 (80 in all) and leaves progress unchanged.
    	if(lateral >= (maxLateral -10) && lane < segmentCount)
    	{
    		timer = 10;
    	}
    	
    	
    	// With step 2 from an even start, progress lands exactly on trackLength. An odd value
    	// steps one past (129 to 131) and is set back on the next call.
    	progress = progress < trackLength ? progress + step : trackLength;
    	
    	updateLane(progress);
    }
    private void updateLane(int progress) {
    	// Progress at or beyond the last threshold (130 by default), or below 0, matches no
    	// branch, so lane keeps its previous value.
    	if(progress >= 0 && progress < laneThresholds[0])
        {
        	lane = 1;
        }else if(progress >= laneThresholds[0] && progress < laneThresholds[1])
        {
        	lane = 2;
        }
        else if(progress >= laneThresholds[1] && progress < laneThresholds[2])
        {
        	lane = 3;
        }
        else if(progress >= laneThresholds[2] && progress < laneThresholds[3])
        {
        	lane = 4;
        }
        else if(progress >= laneThresholds[3] && progress < laneThresholds[4])
        {
        	lane = 5;
        }
    }
	public void decayProgress() {
		progress -= progress > 0?step:0;
		progress = progress < 0 ? 0 : progress;
		updateLane(progress);
    }
	public void decayBy(int aimnum)
	{
		progress -= progress > 0?aimnum:0;
		// Unlike decayProgress, this floors at 1 instead of 0, and a progress of 0 is raised to 1.
		progress = progress <= 0 ? 1 : progress;
		updateLane(progress);
	}
	public void reduceLateral(int lat)
	{
		lateral -= lateral > 0 ? lat : 0;
		lateral = lateral < 0 ? 0 : lateral;
	}
	public void moveBy(int AimDistance, int step)
	{
		 x += AimDistance;
		 y += step;
	}
    public int getX() {
        return this.x;
    }
    public int getY() {
        return this.y;
    }
    public int getFrameHeight() {
        return this.frameHeight;
    }

    public int getFrameWidth() {
        return this.frameWidth;
    }
    public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	 public int getTrackLength() {
			return trackLength;
	}

    public void setTrackLength(int mLength) {
		this.trackLength = mLength;
    }
    /**
     * The bands are fixed at 26, 52, 78 and 104, matching the default thresholds, and run opposite
     * to lane: low progress gives tier 4. Progress of 0 or less, or above trackLength, gives -1.
     */
    public int getTier()
    {
    	int tier = -1;
    	if(progress <= 0)
    	{
    		tier = -1;
    	}
    	else if(progress <= 26)
    	{
    		tier = 4;
    	}
    	else if(progress <= 52)
    	{
    		tier = 3;
    	}
    	else if(progress <= 78)
    	{
    		tier = 2;
    	}
    	else if(progress <= 104)
    	{
    		tier = 1;
    	}
    	else if(progress <= trackLength)
    	{
    		tier = 0;
    	}
    	return tier;
    }
	public int getLateral() {
		return this.lateral;
	}

	public void setLateral(int lateral) {
		this.lateral = lateral;
	}
	public int getTimer()
	{
		return timer;
	}
	/**
	 * Returns true once every tier + 1 calls: tier 4 fires on every fifth call, while tiers 0 and
	 * -1 fire on every call.
	 */
	public boolean tick()
	{
		boolean tick = false;
		
		if(tickCounter >= getTier())
		{
			tickCounter = 0;
			tick = true;
		}
		else
		{
			tickCounter++;
			tick = false;
		}
		return tick;
	}
	
	public int getCounter()
	{
		return value;
	}

	public void setValue(int a)
	{
		value = a;
	}

	/**
	 * Reads counter, which setCount and increment write; value is read through getCounter.
	 */
	public int getCount()
	{
		return counter;
	}

	public void increment()
	{
		counter++;
	}
	
	public void setCount(int a)
	{
		counter = a;
	}
}
