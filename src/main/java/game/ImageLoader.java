/*
 * ImageLoader adapts GameCanvas to the ImageSource interface, forwarding image loads to the canvas
 * and turning any exception into a printed stack trace and a null result. It also holds a static
 * depth-first path search over a byte tile grid. The search uses the caller's path array both as
 * its output and as its record of which direction each step has already tried.
 */
package game;

import javax.microedition.lcdui.Image;
import unnamed.ImageSource;

public class ImageLoader implements ImageSource
{
    /**
     * Set only by the one-argument constructor; with the no-argument constructor it stays null,
     * and loadImage then returns null through the catch.
     */
    private GameCanvas canvas;
    
    ImageLoader (final GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final Image loadImage(final String name) {
        try {
            return this.canvas.loadImage(name);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    // Depth-first search over the tile grid. Directions 1-4 are up, down, left, right; a value above 4
    // means every direction was tried at that step. Returns the index of the last step, -1 when no
    // path exists or -2 when the path array is too short.
    public static byte findPath(final byte startX, final byte startY, final byte endX, final byte endY, final byte[][] map, final byte[] path, final byte width, final byte height) {
        // Positions are (x, y) pairs, while map is indexed [y][x].
        final int[] pos = { startX, startY };
        final int[] end = { endX, endY };
        final int[] tileSize = { 24, 24 };
        final int[] mapSize = { map[0].length, map.length };
        final int[] dx = { 0, 0, -1, 1 };
        final int[] dy = { -1, 1, 0, 0 };
        final boolean[][] visited = new boolean[mapSize[1]][mapSize[0]];
        visited[pos[1]][pos[0]] = true;
        int stepIndex = -1;
        boolean foundPath = false;
        while (!foundPath) {
            ++stepIndex;
            if (stepIndex >= path.length) {
                // -2 means the search needed more steps than path holds; the array is left partly
                // filled.
                return -2;
            }
            boolean validMove = false;
            while (!validMove) {
                final int[] distances = new int[4];
                final int[] sorted = new int[4];
                int minDist = 32767;
                for (int i = 0; i < 4; ++i) {
                    // Manhattan distance from each neighbour to the goal.
                    distances[i] = Math.abs(pos[0] + dx[i] - end[0]) + Math.abs(pos[1] + dy[i] - end[1]);
                }
                // The strict comparison keeps the first minimum, so on ties the lower direction
                // number comes first. Example: at (2, 2) with the goal at (5, 2), the distances
                // are 4, 4, 4 and 2, so right (4) is chosen.
                for (int i = 0; i < 4; ++i) {
                    if (distances[i] < minDist) {
                        sorted[0] = i + 1;
                        minDist = distances[i];
                    }
                }
                byte direction;
                // On a retry, a fuller order is built: the best direction, then a tied direction
                // if one exists, then the rest in index order. Because pos has been restored, it
                // matches the order used when the step was first taken.
                if (path[stepIndex] != 0) {
                    int count = 2;
                    sorted[1] = -1;
                    for (int i = 0; i < 4; ++i) {
                        if (distances[i] == minDist && i != sorted[0] - 1) {
                            sorted[1] = i + 1;
                            break;
                        }
                    }
                    if (sorted[1] == -1) {
                        for (int i = 0; i < 4; ++i) {
                            if (distances[i] != minDist) {
                                sorted[count - 1] = i + 1;
                                ++count;
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < 4; ++i) {
                            if (i + 1 != sorted[0] && i + 1 != sorted[1]) {
                                sorted[count] = i + 1;
                                ++count;
                            }
                        }
                    }
                    // The next direction after the one already tried is taken; after the fourth, 5
                    // marks the step as exhausted.
                    if (path[stepIndex] == sorted[0]) {
                        direction = (byte)sorted[1];
                    }
                    else if (path[stepIndex] == sorted[1]) {
                        direction = (byte)sorted[2];
                    }
                    else if (path[stepIndex] == sorted[2]) {
                        direction = (byte)sorted[3];
                    }
                    else {
                        direction = 5;
                    }
                }
                else {
                    direction = (byte)sorted[0];
                }
                path[stepIndex] = direction;
                if (path[stepIndex] <= 4) {
                    int x = pos[0] + dx[path[stepIndex] - 1];
                    int y = pos[1] + dy[path[stepIndex] - 1];
                    boolean canMove;
                    if (path[stepIndex] > 4) {
                        canMove = false;
                    }
                    else if (x < 0 || x > MapLoader.mapSize[0] - 1 || y < 0 || y > MapLoader.mapSize[1] - 1) {
                        canMove = false;
                    }
                    else if (visited[y][x]) {
                        canMove = false;
                    }
                    else if (map[y][x] != 0) {
                        canMove = false;
                    }
                    else {
                        pos[0] = x;
                        pos[1] = y;
                        visited[pos[1]][pos[0]] = true;
                        canMove = true;
                    }
                    if (canMove) {
                        // Reaching the goal ends both loops.
                        if (pos[0] == end[0] && pos[1] == end[1]) {
                            foundPath = true;
                        }
                        validMove = true;
                    }
                    continue;
                }
                // Backtrack: undo the previous step's move, unmark the tile returned to (the tile
                // left stays marked, so no dead end is walked twice), clear this slot, and retry
                // the previous step with its next direction.
                if (path[stepIndex] > 4 && stepIndex - 1 >= 0) {
                    pos[0] -= dx[path[stepIndex - 1] - 1];
                    pos[1] -= dy[path[stepIndex - 1] - 1];
                    visited[pos[1]][pos[0]] = false;
                    path[stepIndex] = 0;
                    --stepIndex;
                }
                // A spent first step means the start has no usable route, so the result is -1.
                if (path[stepIndex] > 4) {
                    return -1;
                }
            }
        }
        // The result is the index of the last step, so the move count is one more. Example: a goal
        // directly right of the start leaves path[0] = 4 and returns 0.
        return (byte)stepIndex;
    }
    
    public ImageLoader() {
    }
}
