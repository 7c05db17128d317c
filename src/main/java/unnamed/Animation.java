/*
 * Tracks playback of one animation id as a current frame, a tick counter and a flag word, where
 * bit 2 means animating, bit 4 loop and bit 8 reverse. Callers pick an animation with setAnim,
 * then call advanceTime each tick. advanceTime steps through nextFrame or prevFrame once the time
 * passes the current frame's tick count from GameUtil. At the end of the animation it wraps when
 * looping; otherwise it clamps to the last frame and clears the animating bit.
 */
package unnamed;

public final class Animation
{

	public Animation()
	{
		animId = -1;
		frame = 0;
		time = 0;
		flags = 0;
	}

	/**
	 * Steps at most one frame per call, and only when time strictly exceeds the frame's ticks.
	 * Example: ticks 5, time 3, dt 4 gives time 7, so nextFrame runs and leaves time 2 for the
	 * next call.
	 */
	public final boolean advanceTime(int dt)
	{
		if ((flags & 2) == 0)
			return false;
		time += dt;
		if (time > GameUtil.frameTicks(animId, frame))
		{
			if ((flags & 8) != 0)
			{
				prevFrame();
				return true;
			} else
			{
				nextFrame();
				return true;
			}
		}
		return false;
	}

	public final void nextFrame()
	{
		time -= GameUtil.frameTicks(animId, frame);
		if (time < 0)
			time = 0;
		frame++;
		if (frame >= GameUtil.frameCount(animId))
			if ((flags & 4) != 0)
				frame = 0;
			else
			{
				frame = GameUtil.frameCount(animId) - 1;
				// Clearing bit 2 stops the animation, so later advanceTime calls return false.
				flags &= -3;
			}
	}

	public final void prevFrame()
	{
		time -= GameUtil.frameTicks(animId, frame);
		if (time < 0)
			time = 0;
		frame--;
		if (frame < 0)
			if ((flags & 4) != 0)
				frame = GameUtil.frameCount(animId) - 1;
			else
			{
				frame = 0;
				flags &= -3;
			}
	}

	public final void setAnim(int animationId, int flags)
	{
		// Bit 0x10 rewinds even when the id is unchanged. Otherwise the same id keeps its frame,
		// which is only pulled back into range.
		boolean forceRestart = (flags & 0x10) != 0;
		if (forceRestart || this.animId != animationId)
		{
			this.animId = animationId;
			if ((this.flags & 8) != 0)
				frame = GameUtil.frameCount(this.animId) - 1;
			else
				frame = 0;
			time = 0;
		} else
		{
			if (frame >= GameUtil.frameCount(this.animId))
				frame = 0;
			else
			if (frame < 0)
				frame = GameUtil.frameCount(this.animId) - 1;
		}
		// Only bit 4 is taken from the argument, so the restart bit is never stored. Bits 1 and 2
		// are always set.
		this.flags = 3 | flags & 4;
	}

	public final void drawFrame(int x, int y)
	{
		if (animId >= 0)
			GameUtil.drawFrame(animId, frame, x, y);
	}

	public final int getFrameCount()
	{
		if (animId == -1)
			return 0;
		return GameUtil.frameCount(animId);
	}

	public final int getTotalDuration()
	{
		if (animId == -1)
			return 0;
		int duration = 0;
		for (int i = 0; i < GameUtil.frameCount(animId); i++)
			duration += GameUtil.frameTicks(animId, i);

		return duration;
	}

	/**
	 * Returns GameUtil's anchor count for the current frame, not a tick count.
	 */
	public final int getFrameDuration()
	{
		return GameUtil.anchorCount(animId, frame);
	}

	public final boolean hitTest(int params[], int hitType)
	{
		return GameUtil.getAnchor(params, animId, frame, hitType);
	}

	public final boolean isAnimating()
	{
		return (flags & 2) != 0;
	}

	public final boolean isLooping()
	{
		return (flags & 4) != 0;
	}

	public final void setAnimating(boolean animating)
	{
		if (animating)
			flags |= 2;
		else
			flags &= -3;
	}

	public final void showLastFrame()
	{
		// Time is left as it was. An empty animation clamps to frame 0.
		frame = Math.max(0, getFrameCount() - 1);
		if (!isLooping())
			setAnimating(false);
	}

	public final String toString()
	{
		return (new StringBuffer("animID: ")).append(animId).append(", ").append("frame=").append(frame).append(", ").append("time=").append(time).append(", ").append("animating=").append((flags & 2) != 0).append(", ").append("loop=").append((flags & 4) != 0).append(", ").append("reverse=").append((flags & 8) != 0).toString();
	}

	public int animId;
	public int frame;
	private int time;
	private int flags;
}
