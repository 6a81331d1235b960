/*
 * Keeps, from frames saved to disk one by one, the run of maxFrames consecutive frames whose
 * summed scores are highest, and deletes frames that leave the sliding window without lying in the
 * best run so far. Scores build up through registerScoreChange, and each onFrame moves them into
 * the per-frame list, slides the window, and tracks a decayed intensity. Once that intensity has
 * stayed below its peak for framesAfterPeak frames, the window may replace the highlight.
 * configure or restoreState must run before onFrame, since only they create the store and
 * counters. getFiles cuts the store down to the highlight and renumbers it from 0.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Overflow clip creation strategy that keeps the highlight, defined as the window of
 * <code>maxFrames</code> frames with the highest sum of <code>registerScoreChange()</code> calls.
 */
class HighlightStrategy extends OverflowStrategy
{
  /**
   * Length of the window in frames, and so the most frames a highlight can hold.
   */
  private int maxFrames;
  /**
   * How many frames must pass without a new intensity peak before the window is compared with the
   * highlight.
   */
  private int framesAfterPeak;
  /**
   * Number given to the next frame stored, which also serves as the priority.
   */
  private int frameNumber;
  private AtomicInteger frameScore;
  /**
   * Scores of the frames in the current window, oldest first; after each onFrame it holds
   * min(frames seen, maxFrames) entries.
   */
  private LinkedList<Integer> frameScores;
  private ScoredRange curWindow;
  /**
   * Inclusive range and score of the best window found so far; -1..-1 with score 0 until one is
   * set.
   */
  private ScoredRange curHighlight;
  /**
   * Highest value from computeWindowScore seen so far.
   */
  private double maxIntensity;
  /**
   * Count of frames in a row whose decayed score stayed below maxIntensity.
   */
  private int boringFrameNumber;

  // Transient state
  transient File garladorDirectory;
  transient File bufferDirectory;
  transient FrameStore frameStore;

  @Override
  public Map<String, String> getState() {
    return saveState();
  }

  private static class ScoredRange {
    private int start;
    private int end;
    private int score;

    public ScoredRange(int start, int end, int score) {
      this.start = start;
      this.end = end;
      this.score = score;
    }
  }

  /**
   * Only garladorDirectory is set here; every other field waits for configure or restoreState.
   */
  protected HighlightStrategy(Context context)
  {
    super(context);
    garladorDirectory = GarladorUtils.garladorDir(context);
  }

  @Override
  public void configure(CaptureConfig config)
  {
    bufferDirectory =
        GarladorUtils.existingRecordingDir(context, config.getIdentifier());
    frameStore = new FrameStore(bufferDirectory);
    maxFrames = config.getMaxFrames();
    updateFramesAfterPeak(config);

    curHighlight = new ScoredRange(-1, -1, 0);
    curWindow = new ScoredRange(0, 0, 0);
    frameScore = new AtomicInteger(0);
    frameScores = new LinkedList<Integer>();
    maxIntensity = 0.0;
    boringFrameNumber = 0;
    frameNumber = 0;
  }

  private void updateFramesAfterPeak(CaptureConfig config)
  {
    // Example: peak location 0.25 and maxFrames 40 give ceil(10) = 10, so framesAfterPeak is 30.
    int afterPeak = (int)Math.ceil(
        config.getPeakLocation()*
        maxFrames
    );
    // Clamping keeps framesAfterPeak between 0 and maxFrames - 1.
    if (afterPeak > maxFrames) {
      afterPeak = maxFrames;
    } else if (afterPeak <= 0) {
      afterPeak = 1;
    }
    framesAfterPeak = maxFrames - afterPeak;
  }

  @Override
  public String getName()
  {
    return "highlight";
  }

  public HashMap<String,String> saveState()
  {
    HashMap<String,String> m = new HashMap<String,String>();

    // Add various fields to the state map
    m.put("bufferDirectory",this.bufferDirectory.getPath());
    m.put("garladorDirectory",this.garladorDirectory.getPath());
    m.put("maxFrames", Integer.toString(maxFrames));
    m.put("framesAfterPeak", Integer.toString(framesAfterPeak));
    m.put("curHighlightStart", Integer.toString(curHighlight.start));
    m.put("curHighlightEnd", Integer.toString(curHighlight.end));
    m.put("curHighlightScore", Integer.toString(curHighlight.score));
    m.put("curWindowStart", Integer.toString(curWindow.start));
    m.put("curWindowEnd", Integer.toString(curWindow.end));
    m.put("curWindowScore", Integer.toString(curWindow.score));
    m.put("frameScore", frameScore.toString());
    // LinkedList.toString writes a form like "[3, 0, 5]", which restoreState splits back into
    // numbers.
    m.put("frameScores", frameScores.toString());
    m.put("maxIntensity", Double.toString(maxIntensity));
    m.put("frameNumber", Integer.toString(frameNumber));
    m.put("boringFrameNumber", Integer.toString(boringFrameNumber));
    return m;
  }

  public void restoreState(Map<String,String> m)
  {
    this.garladorDirectory = new File(m.get("garladorDirectory"));
    this.bufferDirectory = new File(m.get("bufferDirectory"));
    this.frameStore = FrameStore.create(this.bufferDirectory);
    this.maxFrames = Integer.valueOf(m.get("maxFrames"));
    this.framesAfterPeak = Integer.valueOf(m.get("framesAfterPeak"));

    int highlightStart = Integer.valueOf(m.get("curHighlightStart"));
    int highlightEnd = Integer.valueOf(m.get("curHighlightEnd"));
    int highlightScore = Integer.valueOf(m.get("curHighlightScore"));
    this.curHighlight = new ScoredRange(highlightStart, highlightEnd, highlightScore);

    int windowStart = Integer.valueOf(m.get("curWindowStart"));
    int windowEnd = Integer.valueOf(m.get("curWindowEnd"));
    int windowScore = Integer.valueOf(m.get("curWindowScore"));
    this.curWindow = new ScoredRange(windowStart, windowEnd, windowScore);

    this.frameNumber = Integer.valueOf(m.get("frameNumber"));
    this.maxIntensity = Double.valueOf(m.get("maxIntensity"));
    this.boringFrameNumber = Integer.valueOf(m.get("boringFrameNumber"));

    this.frameScore = new AtomicInteger(Integer.valueOf(m.get("frameScore")));
    this.frameScores = new LinkedList<Integer>();
    // Splitting on bracket, comma and space turns "[3, 0, 5]" into 3, 0 and 5; "[]" gives no
    // tokens and an empty list.
    StringTokenizer strtok = new StringTokenizer(m.get("frameScores"), "[, ]");
    while (strtok.hasMoreTokens()) {
      this.frameScores.add(Integer.valueOf(strtok.nextToken()));
    }
  }

  @Override
  public List<File> getFiles()
  {
    List<File> frames;
    // With no frames recorded, the store is left untouched and an empty list is returned.
    if (frameNumber == 0) {
      frames = new ArrayList<File>();
    } else {
      // The last window may still beat the highlight, so it is checked before the store is cut
      // down.
      maybeUpdateHighlight();
      frameStore.deleteFrames(curHighlight.start, curHighlight.end);
      frameStore.reindexFrames(curHighlight.start, curHighlight.end);
      shiftFrameNumbers(curHighlight.start);
      frames = frameStore.listFrames();
    }
    return frames;
  }

  /**
   * The kept frames are now numbered from 0 on disk, so every frame number moves down with them.
   * A second getFiles then keeps the same frames, and later frames follow on.
   */
  private void shiftFrameNumbers(int offset)
  {
    curHighlight.start -= offset;
    curHighlight.end -= offset;
    curWindow.start -= offset;
    curWindow.end -= offset;
    frameNumber -= offset;
  }

  @Override
  public int getPriority()
  {
    return frameNumber;
  }

  @Override
  public void onFrame(Frame frame, String recordingId)
  {
    // Recording first puts the new frame in the window's end and score before sliding and before
    // intensity is measured.
    recordFrame(frame);
    slideWindow();
    updateBoringFrames();
    if (boringFrameNumber == framesAfterPeak) {
      maybeUpdateHighlight();
    }
    frameNumber += 1;
  }

  private void slideWindow()
  {
    // Example: maxFrames 40 and end 45 give 5, leaving 6..45 as 40 frames; in the first frames the
    // number is negative and nothing is deleted.
    int popStart = curWindow.end - maxFrames;
    if (isOutsideHighlight(popStart)) {
      frameStore.deleteFrame(popStart);
    }

    // From frame maxFrames on, the list holds one score too many, so the oldest is dropped.
    if (frameNumber >= maxFrames) {
      Integer windowPopScore = frameScores.remove(0);
      curWindow.start = popStart + 1;
      curWindow.score -= windowPopScore;
    }
  }

  /**
   * The parameter hides the field of the same name; negative numbers count as inside, so no frame
   * is deleted for them.
   */
  private boolean isOutsideHighlight(int frameNumber)
  {
    boolean outside = false;
    if (frameNumber >= 0) {
      if (frameNumber < curHighlight.start)
        outside = true;
      else if (frameNumber > curHighlight.end)
        outside = true;
    }
    return outside;
  }

  private void recordFrame(Frame frame)
  {
    // Resets the accumulator, so scores added between two onFrame calls all count towards the frame
    // stored next.
    int score = frameScore.getAndSet(0);
    frameScores.add(score);
    curWindow.end = frameNumber;
    curWindow.score += score;
    frameStore.saveFrame(frame, frameNumber);
  }

  private void updateBoringFrames()
  {
    double windowScore = computeWindowScore();
    // A score equal to the peak also resets the count of boring frames.
    if (windowScore >= maxIntensity) {
      maxIntensity = windowScore;
      boringFrameNumber = 0;
    } else {
      boringFrameNumber += 1;
    }
  }

  private double computeWindowScore()
  {
    double s = 0.0;
    // Earlier frame scores are decayed by powers of 0.9, the newest score is added unweighted.
    for (int i=0; i<frameScores.size()-1; i++) {
      s += frameScores.get(i)*Math.pow(0.9,frameScores.size()-i);
    }
    s += frameScores.get(frameScores.size()-1);
    return s;
  }

  private void maybeUpdateHighlight()
  {
    // A tie replaces the highlight only when the window starts after the highlight ends.
    if (curWindow.score > curHighlight.score ||
        (curWindow.score == curHighlight.score &&
         curWindow.start > curHighlight.end)) {
      clearHighlight();
      setHighlight();
    }
  }

  private void clearHighlight()
  {
    // Frames shared with the new window become part of the new highlight and stay; highlight
    // 10..49 with window 30..69 deletes 10..29.
    int lastFrameToDelete = Math.min(curHighlight.end, curWindow.start-1);
    Logger.debugFormatted("Deleting existing highlight from %d to %d",
        curHighlight.start, lastFrameToDelete);
    for (int i=curHighlight.start; i<=lastFrameToDelete; i++) {
      frameStore.deleteFrame(i);
    }
  }

  private void setHighlight()
  {
    Logger.debugFormatted("Setting highlight from %d to %d with score %d",
        curWindow.start,
        curWindow.end,
        curWindow.score
    );
    // Fields are copied rather than sharing the object, because curWindow keeps changing with each
    // frame.
    curHighlight.end = curWindow.end;
    curHighlight.start = curWindow.start;
    curHighlight.score = curWindow.score;
  }

  @Override
  public void registerScoreChange(int score)
  {
    // Atomic so adds made while onFrame reads and resets the score are not lost.
    frameScore.getAndAdd(score);
  }
}
