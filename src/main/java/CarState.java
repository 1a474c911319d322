/**
 * One car of the race: its place on the track and on screen, speed, fuel, crash and skid state.
 */
public class CarState {

    public int lateral, depth, speed, lateralSpeed, targetSpeed, position, distance, model, fuel;

    public int crashPhase, crashCount, spin, spinTimer, steerTimer, countdown, score, lap, lapTime;

    public int prevPos, prevX, prevY;

    public boolean finished, active, yielded;
}
