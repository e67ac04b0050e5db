import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;

import java.util.Random;
import java.util.Vector;

/**
 * Builds a map from its size and number. The number seeds the layout, so every machine gets the
 * same countries, neighbours and continents; only the drawing is scaled to the view.
 * The map is cut into continent blocks (columns of random widths, each cut into random heights)
 * with water around each; every block is cut into rectangular countries the same way. Continents
 * whose blocks border each other may be linked across the water; the links always join them all.
 */
public class LoadBoard
{
	static final String[] SIZES = {"tiny", "small", "medium", "large", "huge"};
	private static final int[] COUNTRIES = {12, 20, 30, 42, 60};
	private static final int[] CONTINENTS = {3, 4, 5, 7, 9};
	/** The map's abstract units: the default view size of each board size. */
	private static final float[] WIDTH = {600, 675, 750, 850, 1000};
	private static final float[] HEIGHT = {266, 366, 466, 566, 666};
	private static final float WATER = 14;	// the water around each continent
	private static final float MIN_TOUCH = 8;	// the shortest shared edge that makes neighbours
	private static final float GAP = 1.5f;	// each country's inset when drawn, in points

	/** One good seed ready per size, or -1. */
	private static int[] readySeeds = {-1, -1, -1, -1, -1};
	private static int lastSize = 0;

	float width, height;
	float[][] rects;	// x, y, width, height of each country in abstract units
	int[] contCodes;
	int[] bonus;	// of each continent: its number of countries
	boolean[][] adjoining;
	Vector links = new Vector();	// float[] {countryA, countryB, x1, y1, x2, y2} across water

	/**
	 * Builds the map of control.ops (picking a number first if it is -1) and hands it to the world,
	 * then to the view.
	 */
	public LoadBoard(GameController control)
	{
		if(control.ops.boardNumber == -1)
			control.ops.ensureSeed();
		control.luxView.setLoadText("building the world");
		lastSize = sizeIndex(control.ops.boardSize);
		build(lastSize, control.ops.boardNumber);

		int n = rects.length;
		LuxWorld world = control.world;
		world.setNumCountries(n);
		for(int a=0; a<n; a++)
			for(int b=0; b<n; b++)
				if(adjoining[a][b])
					world.addCountryAdjoining(a, b);
		world.setCountryContinents(contCodes);
		world.setContBonusValues(bonus);

		LuxView view = control.luxView;
		NSRect bounds = view.bounds();
		float sx = bounds.width()/width, sy = bounds.height()/height;
		view.setNumCountries(n);
		NSBezierPath[] shapes = new NSBezierPath[n];
		for(int i=0; i<n; i++)
			shapes[i] = shape(rects[i], sx, sy);
		view.setShapes(shapes);
		view.setCountryContinents(contCodes);
		view.setNumContinents(bonus.length);
		for(int i=0; i<links.size(); i++)
		{
			float[] l = (float[])links.get(i);
			view.addLineBetweenPoints(new NSPoint(l[2]*sx, l[3]*sy), new NSPoint(l[4]*sx, l[5]*sy));
		}
	}

	/** Prepares a good seed for the next map of the size last built, in the background. */
	public LoadBoard()
	{
		final int size = lastSize;
		new Thread()
		{
			public void run()
			{
				int seed = findSeed(size);
				synchronized(readySeeds) {readySeeds[size] = seed;}
			}
		}.start();
	}

	/** Only the layout, in abstract units. */
	LoadBoard(int size, int seed)
	{
		build(size, seed);
	}

	/** A random seed whose map is good; the one prepared in the background if there is one. */
	static int pickGoodSeed(String size)
	{
		int s = sizeIndex(size);
		synchronized(readySeeds)
		{
			int seed = readySeeds[s];
			readySeeds[s] = -1;
			if(seed != -1) return seed;
		}
		return findSeed(s);
	}

	private static int findSeed(int size)
	{
		Random rand = new Random();
		int seed;
		do seed = rand.nextInt(1000000);
		while(!new LoadBoard(size, seed).isGood());
		return seed;
	}

	static int sizeIndex(String size)
	{
		int s = 0;
		while(!SIZES[s].equals(size)) s++;
		return s;
	}

	/** True if every country can be reached and each is at least 30 by 30 units. */
	boolean isGood()
	{
		boolean[] reached = new boolean[rects.length];
		int[] queue = new int[rects.length];
		int found = 1;
		reached[0] = true;
		for(int q=0; q<found; q++)
			for(int b=0; b<rects.length; b++)
				if(adjoining[queue[q]][b] && !reached[b])
				{
					reached[b] = true;
					queue[found++] = b;
				}
		for(int i=0; i<rects.length; i++)
			if(rects[i][2] < 30 || rects[i][3] < 30)
				return false;
		return found == rects.length;
	}

	private void build(int size, int seed)
	{
		Random rand = new Random(seed);
		width = WIDTH[size];
		height = HEIGHT[size];
		int n = COUNTRIES[size], k = CONTINENTS[size];
		float[][] blocks = bricks(rand, new float[] {0, 0, width, height}, k);

		// Each continent gets 2 countries; the rest go one by one where there is most room per country.
		bonus = new int[k];
		for(int c=0; c<k; c++)
			bonus[c] = 2;
		for(int i=2*k; i<n; i++)
		{
			int most = 0;
			for(int c=1; c<k; c++)
				if(blocks[c][2]*blocks[c][3]/bonus[c] > blocks[most][2]*blocks[most][3]/bonus[most])
					most = c;
			bonus[most]++;
		}

		rects = new float[n][];
		contCodes = new int[n];
		int first = 0;
		for(int c=0; c<k; c++)
		{
			float[] b = blocks[c];
			float[][] countries = bricks(rand, new float[] {b[0]+WATER, b[1]+WATER, b[2]-2*WATER, b[3]-2*WATER}, bonus[c]);
			for(int i=0; i<countries.length; i++)
			{
				rects[first+i] = countries[i];
				contCodes[first+i] = c;
			}
			first += countries.length;
		}
		adjoining = new boolean[n][n];
		for(int a=0; a<n; a++)
			for(int b=0; b<n; b++)
				adjoining[a][b] = a != b && contCodes[a] == contCodes[b] && touch(rects[a], rects[b]);

		// Bordering continents in random order: a link whenever it joins two groups, else one in three.
		Vector pairs = new Vector();
		for(int a=0; a<k; a++)
			for(int b=a+1; b<k; b++)
				if(touch(blocks[a], blocks[b]))
					pairs.add(new int[] {a, b});
		for(int i=pairs.size()-1; i>0; i--)
			pairs.add(i, pairs.remove(rand.nextInt(i+1)));
		int[] group = new int[k];
		for(int c=0; c<k; c++)
			group[c] = c;
		for(int i=0; i<pairs.size(); i++)
		{
			int[] p = (int[])pairs.get(i);
			int joined = group[p[1]];
			if(group[p[0]] == joined && rand.nextInt(3) != 0)
				continue;
			link(p[0], p[1]);
			for(int c=0; c<k; c++)
				if(group[c] == joined)
					group[c] = group[p[0]];
		}
	}

	/** Links the two countries of the continents that lie closest across the water. */
	private void link(int contA, int contB)
	{
		float[] best = null;
		float bestDistance = 0;
		for(int a=0; a<rects.length; a++)
			for(int b=0; b<rects.length; b++)
				if(contCodes[a] == contA && contCodes[b] == contB)
				{
					float[] ra = rects[a], rb = rects[b];
					// the point of a nearest b's middle, then the point of b nearest that (6 units inside each)
					float x1 = clamp(rb[0]+rb[2]/2, ra[0]+6, ra[0]+ra[2]-6), y1 = clamp(rb[1]+rb[3]/2, ra[1]+6, ra[1]+ra[3]-6);
					float x2 = clamp(x1, rb[0]+6, rb[0]+rb[2]-6), y2 = clamp(y1, rb[1]+6, rb[1]+rb[3]-6);
					float dx = rb[0]+rb[2]/2-ra[0]-ra[2]/2, dy = rb[1]+rb[3]/2-ra[1]-ra[3]/2;
					float distance = (float)Math.sqrt((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1)) + (float)Math.sqrt(dx*dx+dy*dy)/100;
					if(best == null || distance < bestDistance)
					{
						best = new float[] {a, b, x1, y1, x2, y2};
						bestDistance = distance;
					}
				}
		adjoining[(int)best[0]][(int)best[1]] = adjoining[(int)best[1]][(int)best[0]] = true;
		links.add(best);
	}

	private static float clamp(float v, float min, float max)
	{
		return Math.max(min, Math.min(max, v));
	}

	/** True if the rectangles share an edge at least MIN_TOUCH long. */
	private static boolean touch(float[] r, float[] s)
	{
		float overlapX = Math.min(r[0]+r[2], s[0]+s[2]) - Math.max(r[0], s[0]);
		float overlapY = Math.min(r[1]+r[3], s[1]+s[3]) - Math.max(r[1], s[1]);
		return overlapX > -0.01f && overlapY >= MIN_TOUCH || overlapY > -0.01f && overlapX >= MIN_TOUCH;
	}

	/**
	 * Cuts a rectangle {x, y, width, height} into count rectangles of about equal area: columns of
	 * random widths (rows if the rectangle is tall), at most three cells each, cut at random heights.
	 */
	private static float[][] bricks(Random rand, float[] r, int count)
	{
		boolean tall = r[3] > r[2];
		float x = tall ? r[1] : r[0], y = tall ? r[0] : r[1], w = tall ? r[3] : r[2], h = tall ? r[2] : r[3];
		int columns = Math.round((float)Math.sqrt(count*w/h)) + rand.nextInt(3) - 1;
		columns = Math.min(count, Math.max((count+2)/3, columns));
		int[] cells = new int[columns];
		for(int i=0; i<count; i++)
			cells[i%columns]++;
		float[] widths = new float[columns];
		float total = 0;
		for(int c=0; c<columns; c++)
		{
			int swap = rand.nextInt(columns), keep = cells[c];
			cells[c] = cells[swap];
			cells[swap] = keep;
		}
		for(int c=0; c<columns; c++)
			total += widths[c] = cells[c]*(0.75f+rand.nextFloat()/2);

		float[][] result = new float[count][];
		int n = 0;
		float cx = x;
		for(int c=0; c<columns; c++)
		{
			float cw = c == columns-1 ? x+w-cx : w*widths[c]/total;
			float[] heights = new float[cells[c]];
			float htotal = 0;
			for(int j=0; j<cells[c]; j++)
				htotal += heights[j] = 0.7f+rand.nextFloat()*0.6f;
			float cy = y;
			for(int j=0; j<cells[c]; j++)
			{
				float ch = j == cells[c]-1 ? y+h-cy : h*heights[j]/htotal;
				result[n++] = tall ? new float[] {cy, cx, ch, cw} : new float[] {cx, cy, cw, ch};
				cy += ch;
			}
			cx += cw;
		}
		return result;
	}

	/** A country's outline in the view: its rectangle scaled, inset by GAP, with cut corners. */
	static NSBezierPath shape(float[] r, float sx, float sy)
	{
		float x0 = r[0]*sx+GAP, y0 = r[1]*sy+GAP, x1 = (r[0]+r[2])*sx-GAP, y1 = (r[1]+r[3])*sy-GAP;
		float c = Math.min(6, Math.min(x1-x0, y1-y0)/6);
		NSBezierPath path = new NSBezierPath();
		path.moveToPoint(new NSPoint(x0+c, y0));
		path.lineToPoint(new NSPoint(x1-c, y0));
		path.lineToPoint(new NSPoint(x1, y0+c));
		path.lineToPoint(new NSPoint(x1, y1-c));
		path.lineToPoint(new NSPoint(x1-c, y1));
		path.lineToPoint(new NSPoint(x0+c, y1));
		path.lineToPoint(new NSPoint(x0, y1-c));
		path.lineToPoint(new NSPoint(x0, y0+c));
		path.closePath();
		return path;
	}
}
