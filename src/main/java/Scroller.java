import javax.microedition.lcdui.Image;

/**
 * Tracks a car's position, steering angle and speed up to topSpeed in five gears. Its revs rise
 * with each acceleration and drop during a gear shift.
 */
public class Scroller
{
	private Image[] frames; // Image frame
	private int frameWidth = 0;
    private int frameHeight = 0;
    private int angle = 0;
    private int x;
    private int y;
    private int speed = 0;
    private int topSpeed = 130;
    private int speedStep = 2;
    private int revs = 0;
    private int maxRevs = 140;
    private int gear = 1;
    private int gearCount = 5;
    private int shiftSpeeds[];
    private int tickCounter;
    private int shiftTimer = 0;
    private int section;
    private int distance;
    Scroller(Image[] frames)
    {
    	this.x = 0;
        this.y = 0;
        this.speed = 0;
        this.angle = 0;
        this.frames = frames;
        // frames must hold at least one image; the reported size starts from frame 0.
        this.frameWidth = this.frames[0].getWidth();
        this.frameHeight = this.frames[0].getHeight();
        shiftSpeeds = new int[gearCount];
        for(int i = 0; i < gearCount; i++)
        {
        	// Uses integer division, so with topSpeed 130 the thresholds are 26, 52, 78, 104
        	// and 130. They are fixed here; a later setTopSpeed leaves them as they were.
        	shiftSpeeds[i] = (topSpeed / gearCount) * (i + 1);
        	System.out.println("shiftPace[" + i + "]:" + shiftSpeeds[i]);
        }
    }
    public Image imageAt(int i) // Image at a particular frame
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
    public int getGear()
    {
    	return gear;
    }

    public int getAngle() {
        return this.angle;
    }
    public void addAngle(int delta)
    {
        // Adding happens only while angle is within -50..50, so one call can carry it past a
        // bound (48 + 5 = 53). The next call then clamps it to 50 instead of adding.
        if(this.angle>=-50 && this.angle<=50)
        	this.angle += delta;
        else
        {
        	if(this.angle<-50)
        		this.angle = -50;
        	if(this.angle>50)
        		this.angle = 50;
        }	
        
    }

    public void accelerate()
    {
    	// 计时未结束时只减小 revs
    	if(shiftTimer != 0)
    	{
    		revs -= 8;
    		shiftTimer--;
    		return;
    	}
    	
    	if(revs < maxRevs)
    		revs+=5;
    	if(revs >= maxRevs)
    		revs = maxRevs;
    	// Near the cap, while gear is below 5, this starts a 10-call cooldown. Each of those calls
    	// lowers revs by 8 (80 in all) and leaves speed unchanged.
    	if(revs >= (maxRevs -10) && gear < gearCount)
    	{
    		shiftTimer = 10;
    	}
    	
    	
    	// With speedStep 2 from an even start, speed lands exactly on topSpeed. An odd speed
    	// steps one past (129 to 131) and is set back on the next call.
    	speed = speed < topSpeed ? speed + speedStep : topSpeed;
    	
    	updateGear(speed);
    }
    private void updateGear(int speed) {
    	// A speed at or beyond the last threshold (130 by default), or below 0, matches no
    	// branch, so gear keeps its previous value.
    	if(speed >= 0 && speed < shiftSpeeds[0])
        {
        	gear = 1;
        }else if(speed >= shiftSpeeds[0] && speed < shiftSpeeds[1])
        {
        	gear = 2;
        }
        else if(speed >= shiftSpeeds[1] && speed < shiftSpeeds[2])
        {
        	gear = 3;
        }
        else if(speed >= shiftSpeeds[2] && speed < shiftSpeeds[3])
        {
        	gear = 4;
        }
        else if(speed >= shiftSpeeds[3] && speed < shiftSpeeds[4])
        {
        	gear = 5;
        }
    }
	public void brake() {
		speed -= speed > 0?speedStep:0;
		speed = speed < 0 ? 0 : speed;
		updateGear(speed);
    }
	public void slowBy(int amount)
	{
		speed -= speed > 0?amount:0;
		// Unlike brake, this floors at 1 instead of 0, and a speed of 0 is raised to 1.
		speed = speed <= 0 ? 1 : speed;
		updateGear(speed);
	}
	public void reduceRevs(int amount)
	{
		revs -= revs > 0 ? amount : 0;
		revs = revs < 0 ? 0 : revs;
	}
	public void moveBy(int dx, int dy)
	{
		 x += dx;
		 y += dy;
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
    public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}
	 public int getTopSpeed() {
			return topSpeed;
	}

    public void setTopSpeed(int topSpeed) {
		this.topSpeed = topSpeed;
    }
    /**
     * The bands are fixed at 26, 52, 78 and 104, matching the default thresholds, and run opposite
     * to gear: low speed gives tier 4. A speed of 0 or less, or above topSpeed, gives -1.
     */
    public int getTier()
    {
    	int tier = -1;
    	if(speed <= 0)
    	{
    		tier = -1;
    	}
    	else if(speed <= 26)
    	{
    		tier = 4;
    	}
    	else if(speed <= 52)
    	{
    		tier = 3;
    	}
    	else if(speed <= 78)
    	{
    		tier = 2;
    	}
    	else if(speed <= 104)
    	{
    		tier = 1;
    	}
    	else if(speed <= topSpeed)
    	{
    		tier = 0;
    	}
    	return tier;
    }
	public int getRevs() {
		return this.revs;
	}

	public void setRevs(int revs) {
		this.revs = revs;
	}
	public int getShiftTimer()
	{
		return shiftTimer;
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
	
	public int getSection()
	{
		return section;
	}

	public void setSection(int section)
	{
		this.section = section;
	}

	/**
	 * The distance run inside the current section, whose index getSection gives.
	 */
	public int getDistance()
	{
		return distance;
	}

	public void incrementDistance()
	{
		distance++;
	}
	
	public void setDistance(int distance)
	{
		this.distance = distance;
	}
}
