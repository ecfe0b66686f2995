/*
 * Drains water sources from a box of at most 16 cells per axis and 4096 cells in all, working
 * incrementally over game ticks through a caller-supplied View. advance spends up to 64 reads per
 * tick. It first floods outward from the intake over source, flowing and already-drained cells to
 * build a parent tree, then sweeps every cell in index order to confirm what remains. prepare
 * turns connected sources into a Batch of up to four targets, rechecked against the world. paid
 * applies a batch only while its revision still matches, and each advance read, payment and rescan
 * bumps that revision. checkpoint and restore carry the arrays across saves.
 */
package com.cynovio.powerworks.water;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

public final class BoundedDrainageJob {
    public static final int MAX_DIMENSION = 16; public static final int MAX_VOLUME = 4096;
    public static final int SCAN_BUDGET = 64; public static final int MAX_PATH = 64;
    public static final int MAX_BATCH = 4; public static final int MAX_REMOVALS_PER_CELL = 2;
    public static final int ENERGY_PER_SOURCE = 8; public static final int MILLILITRES_PER_SOURCE = 1000;
    public static final long DRY_CONFIRMATION_TICKS = 40L;
    /**
     * Marks an observed slot not read since the last rescan; it sits below every Cell ordinal, so
     * one byte array holds both.
     */
    private static final byte UNSEEN = -1;
    /**
     * Bits gathered during one verification sweep. DISCONNECTED is only set together with SOURCE,
     * for a source read while it has no connected chain.
     */
    private static final int SOURCE_FLAG = 1; private static final int FLOW_FLAG = 2;
    private static final int WATERLOGGED_FLAG = 4; private static final int DISCONNECTED_FLAG = 8;

    public enum Cell { UNLOADED, AIR, SOURCE, FLOWING, WATERLOGGED, SOLID }
    public enum State { SCANNING, READY, UNLOADED, VERIFYING, WAITING_FLOW, BLOCKED_WATERLOGGED,
        BLOCKED_DISCONNECTED, BLOCKED_REPLENISHING, TOO_COMPLEX, DONE }
    public enum PathResult { VALID, UNLOADED, BLOCKED, TOO_COMPLEX }
    @FunctionalInterface public interface View { Cell cell(Point point); }
    public record Point(int x, int y, int z) {}

    public record Bounds(Point min, Point max) {
        public Bounds { Objects.requireNonNull(min); Objects.requireNonNull(max);
            // Extents are computed in long so that far-apart int corners cannot overflow past the
            // per-axis check.
            long width = (long) max.x - min.x + 1, height = (long) max.y - min.y + 1, depth = (long) max.z - min.z + 1;
            if (width < 1 || height < 1 || depth < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION
                    || depth > MAX_DIMENSION || width * height * depth > MAX_VOLUME) {
                throw new IllegalArgumentException("Area must be at most 16 per axis / 4096 cells"); } }
        /**
         * Orders each axis, so either pair of opposite corners gives the same box.
         */
        public static Bounds between(Point a, Point b) { return new Bounds(new Point(Math.min(a.x,b.x), Math.min(a.y,b.y), Math.min(a.z,b.z)),
                new Point(Math.max(a.x,b.x), Math.max(a.y,b.y), Math.max(a.z,b.z))); }
        public int width() { return max.x - min.x + 1; } public int height() { return max.y - min.y + 1; }
        public int depth() { return max.z - min.z + 1; } public int volume() { return width() * height() * depth(); }
        public boolean contains(Point p) { return p.x >= min.x && p.x <= max.x && p.y >= min.y && p.y <= max.y && p.z >= min.z && p.z <= max.z; }
        /**
         * dx, dy and dz are the intake's distance to the farther face on each axis, so the sum of
         * squares is the distance to the farthest corner. Example: box 0..15 with intake (8,8,8)
         * gives 8 each and 192, which is accepted; intake (0,0,0) gives 15 each and 675, which is
         * rejected.
         */
        public void validateIntake(Point p) { Objects.requireNonNull(p); long dx=Math.max(Math.abs((long)p.x-min.x),Math.abs((long)max.x-p.x)), dy=Math.max(Math.abs((long)p.y-min.y),Math.abs((long)max.y-p.y)), dz=Math.max(Math.abs((long)p.z-min.z),Math.abs((long)max.z-p.z));
            if (!contains(p) || dx*dx+dy*dy+dz*dz > 256) throw new IllegalArgumentException("Intake and every corner must be within 16 blocks"); }
        /**
         * Layout is y-major, then z, then x, so x neighbours differ by 1, z by width and y by
         * width*depth. Example: min (0,0,0), width 4, depth 3, point (1,2,1) maps to 2*12+1*4+1 =
         * 29, and point(29) gives back x 29%4=1, y 29/12=2, z (29/4)%3=1.
         */
        private int index(Point p) { return (p.y-min.y) * width() * depth() + (p.z-min.z) * width() + p.x-min.x; }
        private Point point(int i) { return new Point(min.x + i % width(), min.y + i / (width()*depth()), min.z + (i / width()) % depth()); }
    }

    /**
     * Targets are copied and must be distinct and at most MAX_BATCH; the revision ties the batch
     * to the job state it came from. Cost is linear: three targets need 24 energy and 3000 ml.
     */
    public record Batch(UUID jobId, long revision, List<Point> targets) { public Batch { Objects.requireNonNull(jobId);
        targets = List.copyOf(targets); if (revision < 0 || targets.size() > MAX_BATCH || new HashSet<>(targets).size() != targets.size()) throw new IllegalArgumentException("Invalid batch"); }
        public long energy() { return targets.size() * (long) ENERGY_PER_SOURCE; } public int millilitres() { return targets.size() * MILLILITRES_PER_SOURCE; } public boolean isEmpty() { return targets.isEmpty(); } }
    public record Progress(UUID jobId, State state, int visited, int volume, int candidates, int removed,
            int pending, int verificationCursor, long firstDryTick) {}
    /**
     * The compact constructor clones every array and rejects anything a running job could not
     * hold: wrong lengths, out-of-range codes, a parent of -1 anywhere but the intake, a connected
     * cell that is not source, flowing or drained air, or a connected chain that fails to reach
     * the intake within volume steps.
     */
    public record Snapshot(int schema, UUID jobId, Bounds bounds, Point intake, long revision, long lastTick, State state,
            byte[] observed, int[] parents, boolean[] connected, byte[] removals, int[] frontier, int verificationCursor,
            int sweepFlags, long firstDryTick) {
        public Snapshot { Objects.requireNonNull(jobId); Objects.requireNonNull(bounds); Objects.requireNonNull(intake);
            Objects.requireNonNull(state); observed=observed.clone(); parents=parents.clone(); connected=connected.clone(); removals=removals.clone(); frontier=frontier.clone();
            int n=bounds.volume(); bounds.validateIntake(intake);
            // Capping revision at half of Long.MAX_VALUE keeps restore's +1 from overflowing.
            if (schema != 1 || revision < 0 || revision > Long.MAX_VALUE / 2 || lastTick < -1 || firstDryTick < -1L
                    || firstDryTick > lastTick
                    || verificationCursor < 0 || verificationCursor >= n
                    || sweepFlags < 0 || sweepFlags > (SOURCE_FLAG | FLOW_FLAG | WATERLOGGED_FLAG | DISCONNECTED_FLAG)
                    || observed.length != n || parents.length != n || connected.length != n || removals.length != n || frontier.length > n)
                throw new IllegalArgumentException("Invalid drainage snapshot limits");
            HashSet<Integer> queued=new HashSet<>(); int seed=bounds.index(intake); if (parents[seed] != -1) throw new IllegalArgumentException("Invalid drainage intake parent");
            for (int i=0;i<n;i++) { if (observed[i] < UNSEEN || observed[i] >= Cell.values().length
                        || observed[i] == Cell.UNLOADED.ordinal() || parents[i] < -2 || parents[i] >= n
                        || removals[i] < 0 || removals[i] > MAX_REMOVALS_PER_CELL
                        || (parents[i] == -1 && i != seed) || (connected[i] && (parents[i] == -2 || observed[i] < 0
                        || (observed[i] != Cell.SOURCE.ordinal() && observed[i] != Cell.FLOWING.ordinal()
                        && (observed[i] != Cell.AIR.ordinal() || removals[i] <= 0)))))
                    throw new IllegalArgumentException("Invalid drainage snapshot cell");
                // every connected cell must reach the intake through its parent chain
                if (connected[i]) { int cursor=i, steps=0; while (cursor != seed && cursor >= 0 && steps++ < n) cursor=parents[cursor];
                    if (cursor != seed) throw new IllegalArgumentException("Invalid drainage snapshot parent chain"); } }
            // The queued set makes duplicate frontier entries fail, matching the queued flags
            // restore rebuilds from them.
            for (int i : frontier) if (i < 0 || i >= n || !queued.add(i)) throw new IllegalArgumentException("Invalid drainage frontier");
        }
        /**
         * Accessors clone again so callers cannot alter the snapshot's arrays.
         */
        public byte[] observed() { return observed.clone(); } public int[] parents() { return parents.clone(); }
        public boolean[] connected() { return connected.clone(); } public byte[] removals() { return removals.clone(); }
        public int[] frontier() { return frontier.clone(); }
    }

    /**
     * observed holds Cell ordinals or UNSEEN, removals counts drains per cell, connected marks
     * cells whose chain leads to the intake, and queued mirrors frontier membership so each cell
     * is enqueued at most once.
     */
    private final UUID jobId; private final Bounds bounds; private final Point intake; private final int seed;
    // parents: -1 marks the intake, -2 a cell without a parent
    private final byte[] observed, removals; private final int[] parents; private final boolean[] connected, queued;
    private final ArrayDeque<Integer> frontier=new ArrayDeque<>(); private final TreeSet<Integer> candidates;
    private long revision; private long lastTick=-1, firstDryTick=-1; private int verificationCursor, sweepFlags;
    private int visited, removed; private State state=State.SCANNING;

    public BoundedDrainageJob(UUID jobId, Bounds bounds, Point intake) { this.jobId=Objects.requireNonNull(jobId); this.bounds=Objects.requireNonNull(bounds); this.intake=Objects.requireNonNull(intake);
        bounds.validateIntake(intake); seed=bounds.index(intake); int n=bounds.volume(); observed=new byte[n]; removals=new byte[n]; parents=new int[n]; connected=new boolean[n]; queued=new boolean[n];
        // Candidates iterate from the highest y down, then by x and z, so prepare takes upper
        // sources first; points are recomputed from indices on every comparison.
        candidates=new TreeSet<>(Comparator.comparingInt((Integer i) -> bounds.point(i).y).reversed().thenComparingInt(i -> bounds.point(i).x).thenComparingInt(i -> bounds.point(i).z));
        resetConnectivity(); }

    public UUID jobId() { return jobId; } public Bounds bounds() { return bounds; } public Point intake() { return intake; } public State state() { return state; }
    public Progress progress() { return new Progress(jobId,state,visited,bounds.volume(),candidates.size(),removed,frontier.size(),verificationCursor,firstDryTick); }

    /**
     * Each tick reads the frontier head while discovery is unfinished, otherwise the cell at
     * verificationCursor. A repeat call for the same tick does nothing, so batches prepared in
     * that tick stay payable; any later reading call bumps revision and stales them.
     */
    public Progress advance(long gameTime, View view) {
        Objects.requireNonNull(view); if (gameTime < 0 || gameTime < lastTick) throw new IllegalArgumentException("Game time moved backwards");
        if (gameTime == lastTick) return progress(); lastTick=gameTime; if (terminal()) return progress();
        // UNLOADED is not terminal; the next tick resumes where reading stopped.
        if (state == State.UNLOADED) state=State.SCANNING;
        int reads=0;
        while (reads < SCAN_BUDGET && !terminal()) {
            boolean discovery=!frontier.isEmpty(); int index=discovery ? frontier.peekFirst() : verificationCursor;
            Cell cell=Objects.requireNonNull(view.cell(bounds.point(index))); reads++; revision=Math.incrementExact(revision);
            // The frontier head is left in place, so an unloaded discovery cell is retried first
            // on the next tick.
            if (cell == Cell.UNLOADED) { firstDryTick=-1; state=State.UNLOADED; break; }
            if (discovery) { frontier.removeFirst(); queued[index]=false; }
            record(index,cell);
            if (terminal()) break;
            // Only verification reads feed the sweep flags, and a completed sweep ends the tick
            // even with budget left.
            if (!discovery) { if (cell==Cell.SOURCE) sweepFlags |= SOURCE_FLAG | (connected[index]?0:DISCONNECTED_FLAG);
                if (cell==Cell.FLOWING) sweepFlags |= FLOW_FLAG; if (cell==Cell.WATERLOGGED) sweepFlags |= WATERLOGGED_FLAG;
                if (++verificationCursor == bounds.volume()) { completeSweep(gameTime); break; } }
        }
        // An unfinished frontier reports SCANNING and remaining candidates report READY,
        // overriding a non-terminal state set by completeSweep; otherwise that state stands.
        if (!terminal() && state!=State.UNLOADED && !frontier.isEmpty()) state=State.SCANNING;
        else if (!terminal() && state!=State.UNLOADED && !candidates.isEmpty()) state=State.READY;
        return progress();
    }
    /**
     * Terminal states make advance return at once, prepare return empty and validateBatch fail;
     * UNLOADED and the waterlogged or disconnected blocks are not terminal.
     */
    private boolean terminal() { return state==State.DONE || state==State.BLOCKED_REPLENISHING || state==State.TOO_COMPLEX; }
    /**
     * Drained air counts as passable so chains through emptied cells stay valid; untouched air
     * does not.
     */
    private boolean traversable(int index,Cell cell) { return cell==Cell.SOURCE || cell==Cell.FLOWING || (cell==Cell.AIR && removals[index]>0); }
    /**
     * Any wet read cancels the dry timer. A source read where MAX_REMOVALS_PER_CELL drains already
     * happened ends the job as BLOCKED_REPLENISHING.
     */
    private void record(int index,Cell cell) { if (cell==Cell.SOURCE || cell==Cell.FLOWING || cell==Cell.WATERLOGGED) firstDryTick=-1;
        if (observed[index] == UNSEEN) visited++; observed[index]=(byte)cell.ordinal();
        if (cell == Cell.SOURCE && removals[index] >= MAX_REMOVALS_PER_CELL) { state=State.BLOCKED_REPLENISHING; return; }
        // Clearing connected leaves descendants' flags and parents as they are; prepare catches
        // broken chains by re-walking them live. A newly passable cell adopts the first connected,
        // passable neighbour whose chain does not already pass through it, which keeps parents
        // acyclic.
        if (!traversable(index,cell)) { connected[index]=false; }
        else if (!connected[index]) { if (index==seed) { connected[index]=true; parents[index]=-1; }
            else for (int neighbour : neighbours(index)) if (connected[neighbour] && observed[neighbour] >= 0
                    && traversable(neighbour, Cell.values()[observed[neighbour]]) && !chainContains(neighbour,index)) { connected[index]=true; parents[index]=neighbour; break; } }
        // Unseen neighbours get this cell as provisional parent when queued; record may reassign
        // it when they are read.
        if (connected[index]) for (int neighbour : neighbours(index)) if (observed[neighbour]==UNSEEN && !queued[neighbour]) { queued[neighbour]=true; parents[neighbour]=index; frontier.addLast(neighbour); }
        // Adds a connected source as a candidate and drops any other reading from the set.
        if (cell==Cell.SOURCE && connected[index]) candidates.add(index); else candidates.remove(index); }
    /**
     * Reaching a negative parent means target is not on the chain; running out of volume steps
     * counts as containing it, so reconnection is refused.
     */
    private boolean chainContains(int cursor,int target) { for (int steps=0;cursor>=0&&steps<bounds.volume();steps++,cursor=parents[cursor]) if (cursor==target) return true; return cursor>=0; }
    /**
     * Face neighbours only, with bounds checks per axis so index offsets never wrap to the
     * opposite edge of a row or layer.
     */
    private int[] neighbours(int index) { Point p=bounds.point(index); int[] result=new int[6]; int n=0; if (p.x>bounds.min.x) result[n++]=index-1;
        if (p.x<bounds.max.x) result[n++]=index+1; if (p.z>bounds.min.z) result[n++]=index-bounds.width(); if (p.z<bounds.max.z) result[n++]=index+bounds.width();
        if (p.y>bounds.min.y) result[n++]=index-bounds.width()*bounds.depth(); if (p.y<bounds.max.y) result[n++]=index+bounds.width()*bounds.depth();
        return Arrays.copyOf(result,n); }
    /**
     * A sweep is dry when it saw no source, flowing or waterlogged cell and discovery is idle. The
     * first dry sweep stamps firstDryTick: ending at tick 100 gives VERIFYING, and a dry sweep
     * ending at 140 gives DONE. Wet sweeps clear the timer and prefer waterlogged, then
     * disconnected, then WAITING_FLOW.
     */
    private void completeSweep(long tick) { verificationCursor=0; if (!candidates.isEmpty()) state=State.READY;
        else if (sweepFlags==0 && frontier.isEmpty()) { if (firstDryTick<0) firstDryTick=tick; state=tick-firstDryTick>=DRY_CONFIRMATION_TICKS?State.DONE:State.VERIFYING; }
        else { firstDryTick=-1; state=(sweepFlags&WATERLOGGED_FLAG)!=0?State.BLOCKED_WATERLOGGED:(sweepFlags&DISCONNECTED_FLAG)!=0?State.BLOCKED_DISCONNECTED:State.WAITING_FLOW; } sweepFlags=0; }
    /**
     * Keeps removals and removed, so drained air stays passable and drain limits persist; bumping
     * revision stales outstanding batches.
     */
    private void resetConnectivity() { Arrays.fill(observed,UNSEEN); Arrays.fill(parents,-2); Arrays.fill(connected,false); Arrays.fill(queued,false); frontier.clear(); candidates.clear(); sweepFlags=0; verificationCursor=0; visited=0; firstDryTick=-1;
        parents[seed]=-1; queued[seed]=true; frontier.add(seed); state=State.SCANNING; revision++; }

    /**
     * Works only after discovery finishes. The first candidate that is no longer a source, or
     * whose path fails, ends the call with an empty batch. A changed reading is recorded and bumps
     * revision. A failed path sets UNLOADED or TOO_COMPLEX, or forces a full rescan and reports
     * BLOCKED_DISCONNECTED.
     */
    public Batch prepare(int freeBuckets, View view) {
        if (freeBuckets < 0) throw new IllegalArgumentException("Negative free capacity"); Objects.requireNonNull(view);
        if (terminal() || !frontier.isEmpty() || freeBuckets == 0) return emptyBatch();
        ArrayList<Point> selected=new ArrayList<>(); for (int index : candidates) { Point p=bounds.point(index); Cell cell=Objects.requireNonNull(view.cell(p));
            if (cell != Cell.SOURCE) { revision++; if (cell == Cell.UNLOADED) { state=State.UNLOADED; return emptyBatch(); } record(index,cell); return emptyBatch(); }
            PathResult path=validatePath(p,view); if (path!=PathResult.VALID) { if (path==PathResult.BLOCKED) resetConnectivity(); state=path==PathResult.UNLOADED?State.UNLOADED:path==PathResult.TOO_COMPLEX?State.TOO_COMPLEX:State.BLOCKED_DISCONNECTED; return emptyBatch(); }
            // Stops at MAX_BATCH or the caller's free buckets: freeBuckets 3 with five candidates
            // yields the top three.
            selected.add(p); if (selected.size() == Math.min(MAX_BATCH,freeBuckets)) break; }
        // The batch carries the current revision, so it is payable only until the next advance
        // read, payment or rescan.
        return new Batch(jobId,revision,selected);
    }
    private Batch emptyBatch() { return new Batch(jobId,revision,List.of()); }
    /**
     * Walks the parent chain with live reads for at most MAX_PATH cells, target included. Example:
     * a target 63 hops from the intake reaches it on the 64th cell and is VALID; at 64 hops the
     * budget runs out and the result is TOO_COMPLEX.
     */
    public PathResult validatePath(Point point, View view) { Objects.requireNonNull(point); Objects.requireNonNull(view);
        if (!bounds.contains(point) || !connected[bounds.index(point)]) return PathResult.BLOCKED; int cursor=bounds.index(point),steps=0;
        while (steps++<MAX_PATH && cursor>=0) { Cell cell=Objects.requireNonNull(view.cell(bounds.point(cursor)));
            if (cell==Cell.UNLOADED) return PathResult.UNLOADED; if (!traversable(cursor,cell)) return PathResult.BLOCKED;
            if (cursor==seed) return PathResult.VALID; cursor=parents[cursor]; }
        // A negative cursor means the chain ended at a parentless cell without reaching the
        // intake.
        return cursor<0 ? PathResult.BLOCKED : PathResult.TOO_COMPLEX; }
    /**
     * Uses recorded state only, with no view reads. The batch must be this job's, at the current
     * revision, and revision must be below Long.MAX_VALUE so paid's increment cannot overflow.
     * Each target must be a connected source candidate under the removal limit.
     */
    public boolean validateBatch(Batch batch) {
        if (batch == null || terminal() || revision == Long.MAX_VALUE || !jobId.equals(batch.jobId) || revision != batch.revision || batch.isEmpty()) return false;
        for (Point point : batch.targets) { if (!bounds.contains(point)) return false; int index=bounds.index(point);
            if (!connected[index] || !candidates.contains(index) || observed[index] != Cell.SOURCE.ordinal() || removals[index] >= MAX_REMOVALS_PER_CELL) return false; }
        return true;
    }
    /**
     * Adds live reads: each target must still be a source with a valid path; these reads leave
     * revision and state unchanged.
     */
    public boolean validateBatch(Batch batch, View view) { if (!validateBatch(batch)) return false;
        for (Point point : batch.targets) if (view.cell(point)!=Cell.SOURCE || validatePath(point,view)!=PathResult.VALID) return false;
        return true;
    }

    /**
     * Each successful payment bumps revision, so paying the same batch twice fails here.
     */
    public void paid(Batch batch) { if (!validateBatch(batch)) throw new IllegalStateException("Stale, duplicate or foreign drainage batch");
        // Targets become drained air without a read, which makes them passable for chains through
        // them and counts toward the replenishing limit.
        for (Point point : batch.targets) { int index=bounds.index(point); removals[index]++; removed++; observed[index]=(byte)Cell.AIR.ordinal(); candidates.remove(index); }
        // The sweep restarts from cell 0 so dryness is confirmed only by a full pass after the
        // drain.
        revision++; sweepFlags=0; verificationCursor=0; firstDryTick=-1; state=candidates.isEmpty()?State.VERIFYING:State.READY;
    }
    /**
     * The frontier is exported in queue order so discovery resumes in the same sequence.
     */
    public Snapshot checkpoint() { return new Snapshot(1,jobId,bounds,intake,revision,lastTick,state,observed,parents,connected,removals,frontier.stream().mapToInt(Integer::intValue).toArray(),verificationCursor,sweepFlags,firstDryTick); }
    /**
     * Rebuilds queued, visited, removed and candidates from the copied arrays. The saved cursor,
     * flags and dry tick are not reused, so the sweep restarts. revision moves past the snapshot's
     * so batches prepared before saving are rejected. DONE reopens as VERIFYING, so dryness must
     * be confirmed again.
     */
    public static BoundedDrainageJob restore(Snapshot snapshot) { Objects.requireNonNull(snapshot); BoundedDrainageJob job=new BoundedDrainageJob(snapshot.jobId,snapshot.bounds,snapshot.intake);
        System.arraycopy(snapshot.observed,0,job.observed,0,job.observed.length); System.arraycopy(snapshot.parents,0,job.parents,0,job.parents.length);
        System.arraycopy(snapshot.connected,0,job.connected,0,job.connected.length); System.arraycopy(snapshot.removals,0,job.removals,0,job.removals.length);
        job.frontier.clear(); Arrays.fill(job.queued,false); for (int index : snapshot.frontier) { job.frontier.add(index); job.queued[index]=true; }
        for (int i=0;i<job.observed.length;i++) { if (job.observed[i] != UNSEEN) job.visited++; job.removed += job.removals[i];
            if (job.connected[i] && job.observed[i]==Cell.SOURCE.ordinal() && job.removals[i] < MAX_REMOVALS_PER_CELL) job.candidates.add(i); }
        job.revision=snapshot.revision+1; job.lastTick=snapshot.lastTick; job.verificationCursor=0; job.sweepFlags=0; job.firstDryTick=-1; job.state=snapshot.state==State.DONE?State.VERIFYING:snapshot.state; return job;
    }
}
