package io.garremex.farfield.core.lod;

import java.util.Arrays;

/**
 * Builds one mip level from 8 children: each parent cell is chosen from its 2x2x2
 * child cells by a shape-weighted solidity test, then by per-column candidates
 * with a tie-break toward the topmost one. Light is max-pooled, fill heights take
 * the highest column and biomes are voted.
 * <p>
 * Every scratch buffer is a field, so a builder is reusable but not shared
 * between threads. {@link #build(LodSection[])} downsamples all eight children.
 */
public final class MipBuilder {

  /**
   * Maps a material to its voxel shape. The host owns the material registry; the
   * builder only reads this view, so LOD stays platform independent.
   */
  @FunctionalInterface
  public interface Shapes {
    int EMPTY = 0;
    int SPARSE = 1;  // cross-model (flower, grass)
    int COVER = 2;   // cube-like or thin block
    int FULL = 3;    // full cube-like block

    /**
     * Shape of a material.
     */
    int shapeOf(int materialIndex);

    /**
     * Column height of a material in 16ths; by default 16 for COVER and FULL
     * shapes and 0 otherwise.
     */
    default int heightOf(int materialIndex) {
      int shape = shapeOf(materialIndex);
      return shape >= COVER ? 16 : 0;
    }

    /**
     * Whether a SPARSE material is a plant that covers the column below it.
     */
    default boolean isPlant(int materialIndex) {
      return false;
    }

    /**
     * The material for ground {@code ground} covered by {@code plant} on
     * {@code quarters} of its columns. By default the ground is kept.
     */
    default int covered(int ground, int plant, int quarters) {
      return ground;
    }

    /**
     * How many quarters of a column this material covers; 0 if it is not a
     * covering material.
     */
    default int coverOf(int materialIndex) {
      return 0;
    }

    /**
     * The ground under a covering material; the material itself otherwise.
     */
    default int groundOf(int materialIndex) {
      return materialIndex;
    }

    /**
     * The plant of a covering material, {@code -1} for anything else.
     */
    default int plantOf(int materialIndex) {
      return -1;
    }
  }

  /**
   * Indexed by shape, so the Shapes constants must stay 0..3 in this order.
   */
  private static final int[] WEIGHT = {0, 1, 2, 4};
  /** Quarters of a fully covered column. */
  private static final int FULL_COVER = 4;
  private static final int SOLID_WEIGHT = 8;   // 2x2x2; a cell is solid at >= this weight
  private static final int OCTANT = 16;        // child columns per axis

  private final int airMaterial;
  private final Shapes shapes;

  // Palette-indexed shape caches, grown only when a child has more materials.
  private int[] shapeOfIndex = new int[16];
  private int[] heightOfIndex = new int[16];
  /**
   * Whether a SPARSE palette index is a plant, computed once per child.
   */
  private boolean[] plantOfIndex = new boolean[16];

  /**
   * Whether the children hold exact material heights; otherwise column heights
   * come from their fill nibbles.
   */
  private boolean childrenFinest;

  // Scratch buffers for one child's octant of the parent.
  private final byte[] octantFill = new byte[OCTANT * OCTANT * OCTANT];   // index y*256 | z*16 | x
  /**
   * 512 entries hold one 8x8x8 brick, indexed by voxel(x, y, z).
   */
  private final int[] heights = new int[512];
  private final int[] indices = new int[512];
  private final int[] octantMaterials = new int[OCTANT * OCTANT * OCTANT];
  private final byte[] octantSky = new byte[OCTANT * OCTANT * OCTANT];
  private final byte[] octantBlock = new byte[OCTANT * OCTANT * OCTANT];
  /**
   * 256 bytes hold one brick's 512 nibbles.
   */
  private final byte[] nibbles = new byte[256];
  private final int[] candidates = new int[4];
  /** Per-column candidate came from the upper cell (for the tie-break topmost). */
  private final boolean[] candidateUpper = new boolean[4];
  /** Per-column cover contribution: covered quarters (0..4) and the plant seen
   *  (-1 none). See Shapes.covered. */
  private final int[] coverQuarters = new int[4];
  private final int[] coverPlant = new int[4];
  private final int[] biomeVotes = new int[8];

  public MipBuilder(int airMaterial, Shapes shapes) {
    this.airMaterial = airMaterial;
    this.shapes = shapes;
  }

  /**
   * Convenience: downsample all eight children in one call.
   */
  public LodSection build(LodSection[] children) {
    return build(children, true);
  }

  /**
   * {@code childrenFinest}: whether the children carry exact heights — see
   * {@link #childrenFinest}.
   */
  public LodSection build(LodSection[] children, boolean childrenFinest) {
    // Kept in a field because pick and height read it; the one-argument build passes true.
    this.childrenFinest = childrenFinest;
    LodSection parent = new LodSection(airMaterial);
    for (int oy = 0; oy < 2; oy++) {
      for (int oz = 0; oz < 2; oz++) {
        for (int ox = 0; ox < 2; ox++) {
          // Children are ordered y, then z, then x. A null child writes nothing, so its octant
          // keeps the parent's defaults.
          LodSection child = children[(oy * 2 + oz) * 2 + ox];
          if (child != null) {
            downsample(child, parent, ox * OCTANT, oy * OCTANT, oz * OCTANT);
          }
        }
      }
    }
    parent.compact();
    parent.compactBiomes();
    return parent;
  }

  /**
   * Downsample one child into the parent octant at {@code (baseX, baseY, baseZ)}.
   * Uniform bricks are filled without unpacking.
   */
  private void downsample(LodSection child, LodSection parent, int baseX, int baseY, int baseZ) {
    int paletteSize = child.paletteSize();
    if (this.shapeOfIndex.length < paletteSize) {
      // Rounds up to a power of two: 17 or 32 entries give 32. Only reached from 17 entries up, so
      // paletteSize - 1 is never 0.
      this.shapeOfIndex = new int[Integer.highestOneBit(paletteSize - 1) << 1];
      this.heightOfIndex = new int[this.shapeOfIndex.length];
      this.plantOfIndex = new boolean[this.shapeOfIndex.length];
    }
    // Palettes differ per child, so the caches are refilled every time; entries past paletteSize
    // are stale and never read.
    for (int i = 0; i < paletteSize; i++) {
      int material = child.paletteEntry(i);
      this.shapeOfIndex[i] = shapes.shapeOf(material);
      this.heightOfIndex[i] = shapes.heightOf(material);
      this.plantOfIndex[i] = this.shapeOfIndex[i] == Shapes.SPARSE && shapes.isPlant(material);
    }

    for (int by = 0; by < 4; by++) {
      for (int bz = 0; bz < 4; bz++) {
        for (int bx = 0; bx < 4; bx++) {
          final int brick = LodSection.brickIndex(bx, by, bz);
          if (child.isUniform(brick)) {
            final int index = child.uniformIndex(brick);
            // Every EMPTY-shaped material in a uniform brick becomes air, so writeOctant can skip
            // it as the parent default. Uniform bricks skip pick and its cover handling.
            final int material = this.shapeOfIndex[index] == Shapes.EMPTY ? airMaterial : child.paletteEntry(index);
            fillOctant(this.octantMaterials, bx, by, bz, material);
          } else {
            downsampleBrick(child, brick, bx, by, bz);
          }
          downsampleLight(child.skyLight(), brick, bx, by, bz, this.octantSky);
          downsampleLight(child.blockLight(), brick, bx, by, bz, this.octantBlock);
          downsampleFill(child, brick, bx, by, bz);
        }
      }
    }

    // Runs only after all 64 bricks have filled the octant buffers. Each brick overwrites its
    // whole 4x4x4 region, so the buffers need no clearing between children.
    writeOctant(parent, baseX, baseY, baseZ);
    downsampleBiomes(child, parent, baseX, baseY, baseZ);
  }

  private static void fillOctant(int[] target, int bx, int by, int bz, int value) {
    for (int y = 0; y < 4; y++) {
      for (int z = 0; z < 4; z++) {
        // Octant buffer index is y*256 + z*16 + x over 16 cells per axis.
        int row = ((by * 4 + y) * OCTANT + bz * 4 + z) * OCTANT + bx * 4;
        Arrays.fill(target, row, row + 4, value);
      }
    }
  }

  private void downsampleBrick(LodSection child, int brick, int bx, int by, int bz) {
    long[] data = child.brickData(brick);
    // 1) unpack the brick's palette indices.
    int bits = child.bits();
    for (int v = 0; v < 512; v++) {
      this.indices[v] = LodSection.unpack(data, bits, v);
    }

    // 2) parent cells.
    for (int py = 0; py < 4; py++) {
      for (int pz = 0; pz < 4; pz++) {
        for (int px = 0; px < 4; px++) {
          final int material = pick(child, bx, by, bz, px * 2, py * 2, pz * 2);
          this.octantMaterials[((by * 4 + py) * OCTANT + bz * 4 + pz) * OCTANT + bx * 4 + px] = material;
        }
      }
    }
  }

  /**
   * Downsample the 2x2x2 block at brick-local voxel {@code (x, y, z)}. The cell is
   * air unless its shape-weighted support reaches {@link #SOLID_WEIGHT}; otherwise
   * each of the four columns offers its strongest cell, and the most frequent
   * candidate of the strongest rank wins, preferring upper cells on ties.
   */
  private int pick(
      LodSection child, int bx, int by, int bz, int x, int y, int z) {
    int weight = 0;
    for (int i = 0; i < 8; i++) {
      // Bit 0 of i steps x, bit 1 steps z, bit 2 steps y. FULL weighs 4, so two FULL cells, four
      // COVER cells or eight SPARSE cells make a solid parent cell.
      weight += WEIGHT[this.shapeOfIndex[this.indices[voxel(x + (i & 1), y + (i >> 2), z + ((i >> 1) & 1))]]];
    }
    if (weight < SOLID_WEIGHT) {
      return airMaterial;
    }

    // Four columns, each offering its strongest cell (COVER before SPARSE, upper
    // before lower); the strongest rank present is kept.
    int bestRank = 0;
    // Bit 0 of c steps x and bit 1 steps z; each column is the lower and upper cell at y and y+1.
    for (int c = 0; c < 4; c++) {
      final int cx = x + (c & 1);
      final int cz = z + (c >> 1);
      final int upper = this.indices[voxel(cx, y + 1, cz)];
      final int lower = this.indices[voxel(cx, y, cz)];
      final int su = this.shapeOfIndex[upper];
      final int sl = this.shapeOfIndex[lower];
      final int chosen;
      final int rank;
      final boolean isUpper;
      // FULL ranks as COVER. Upper cells win over lower ones of the same rank.
      if (su >= Shapes.COVER) {
        rank = Shapes.COVER;
        chosen = upper;
        isUpper = true;
      } else if (sl >= Shapes.COVER) {
        rank = Shapes.COVER;
        chosen = lower;
        isUpper = false;
      } else if (su == Shapes.SPARSE) {
        rank = Shapes.SPARSE;
        chosen = upper;
        isUpper = true;
      } else if (sl == Shapes.SPARSE) {
        rank = Shapes.SPARSE;
        chosen = lower;
        isUpper = false;
      } else {
        rank = Shapes.EMPTY;
        chosen = -1;
        isUpper = false;
      }
      if (rank > bestRank) {
        bestRank = rank;
      }
      int material = rank == Shapes.EMPTY ? -1 : child.paletteEntry(chosen);
      // A covering material votes as its ground; a plant on top of a solid cell
      // covers the whole column.
      this.coverQuarters[c] = 0;
      this.coverPlant[c] = -1;
      if (rank == Shapes.COVER) {
        int quarters = shapes.coverOf(material);
        if (quarters > 0) {
          this.coverQuarters[c] = quarters;
          this.coverPlant[c] = shapes.plantOf(material);
          material = shapes.groundOf(material);
        } else if (this.childrenFinest) {
          // This returns -1 above the child's top, so no plant is found there.
          int above = isUpper ? above(child, bx, by, bz,
            cx, y + 2, cz) : upper;
          if (above >= 0 && this.plantOfIndex[above]) {
            this.coverQuarters[c] = FULL_COVER;
            this.coverPlant[c] = child.paletteEntry(above);
          }
        }
      }
      // Packs rank above bit 20 and the material below it, so materials must fit in 20 bits; a
      // COVER column of material 5 becomes 0x200005, and an empty column is -1.
      this.candidates[c] = rank == Shapes.EMPTY ? -1 : rank << 20 | material;
      this.candidateUpper[c] = isUpper;
    }
    int best = -1;
    int bestScore = -1;
    for (int c = 0; c < 4; c++) {
      final int candidate = this.candidates[c];
      if (candidate < 0 || candidate >>> 20 != bestRank) {
        continue;
      }
      int score = 0;
      boolean upper = false;
      // Each matching column adds 2 and any upper match adds 1 once, so two columns with one upper
      // (5) beat two lower ones (4) but lose to three columns (6); equal scores keep the first
      // column.
      for (int d = 0; d < 4; d++) {
        if (this.candidates[d] == candidate) {
          score += 2;
          upper |= this.candidateUpper[d];
        }
      }
      if (upper) {
        score += 1; // equal counts -> most-above wins
      }
      if (score > bestScore) {
        bestScore = score;
        best = candidate & 0xFFFFF;
      }
    }
    // A cell that passed the weight test has a non-empty column, so best is a material here, never
    // -1.
    if (bestRank < Shapes.COVER) {
      return best;
    }
    // Average the cover over the COVER columns and pick the most common plant.
    int sum = 0;
    int grounds = 0;
    int plant = -1;
    int plantCount = 0;
    for (int c = 0; c < 4; c++) {
      if (this.candidates[c] >= 0 && this.candidates[c] >>> 20 == Shapes.COVER) {
        grounds++;
        sum += this.coverQuarters[c];
        // Counting starts at c, so earlier columns with the same plant were already counted; ties
        // keep the earliest plant. Non-COVER columns have coverPlant -1 and never count.
        if (this.coverPlant[c] >= 0 && this.coverPlant[c] != plant) {
          int count = 0;
          for (int d = c; d < 4; d++) {
            count += this.coverPlant[d] == this.coverPlant[c] ? 1 : 0;
          }
          if (count > plantCount) {
            plantCount = count;
            plant = this.coverPlant[c];
          }
        }
      }
    }
    // Rounded mean over the COVER columns only, never zero of them here since bestRank is COVER;
    // sum 5 over 2 gives (10+2)/4 = 3, sum 6 over 4 gives 16/8 = 2.
    int quarters = (sum * 2 + grounds) / (grounds * 2); // mean, rounded
    return quarters > 0 && plant >= 0 ? shapes.covered(best, plant, quarters) : best;
  }

  /**
   * Palette index at brick-local voxel {@code (cx, cy, cz)}: from the unpacked
   * brick inside it, from the child above it, {@code -1} above the child.
   */
  private int above(LodSection child, int bx, int by, int bz, int cx, int cy, int cz) {
    // Rows 0..7 lie in the unpacked brick; higher rows are read from the child, which is 32 voxels
    // tall.
    if (cy < 8) {
      return this.indices[voxel(cx, cy, cz)];
    }
    int ay = by * 8 + cy;
    return ay < 32
      ? child.paletteIndex(bx * 8 + cx, ay, bz * 8 + cz)
      : -1;
  }

  /**
   * Downsample heights, not fills: a 2x2x2 block's parent fill is its highest
   * column, where a column is the upper cell's height on top of a full lower cell
   * when the upper cell is occupied, else the lower cell's height.
   */
  private void downsampleFill(LodSection child, int brick, int bx, int by, int bz) {
    NibbleBricks fill = child.fill();
    final boolean fillUniform = fill.isUniform(brick);
    final int uniformFill = fill.uniformValue(brick);
    final byte[] fillData = fill.brickData(brick);
    // Uniform material (and, unless heights are exact, uniform fill): every
    // column is the same.
    if (child.isUniform(brick) && (childrenFinest || fillUniform)) {
      final int index = child.uniformIndex(brick);
      final int h = height(index, uniformFill);
      // A uniform column has its upper cell occupied, so it is 16 plus that cell's height: h 16
      // gives 32 and fill 15, h 8 gives 24 and fill 11.
      final int column = h == 0 ? 0 : OCTANT + h;
      final byte value = (byte) (toFill(column) & 0xF);
      for (int y = 0; y < 4; y++) {
        for (int z = 0; z < 4; z++) {
          int row = ((by * 4 + y) * OCTANT + bz * 4 + z) * OCTANT + bx * 4;
          Arrays.fill(this.octantFill, row, row + 4, value);
        }
      }
      return;
    }
    long[] data = child.brickData(brick);
    int bits = child.bits();
    // A null brick array means the material brick is uniform while the fill is not, so its single
    // index is reused for every voxel.
    final int uniformIndex = data == null ? child.uniformIndex(brick) : 0;
    for (int v = 0; v < 512; v++) {
      int index = data == null ? uniformIndex : LodSection.unpack(data, bits, v);
      // Even voxels sit in the low nibble and odd voxels in the high nibble, the same layout
      // writeLightBrick packs.
      int f = fillData == null ? uniformFill : ((fillData[v >> 1] >> ((v & 1) << 2)) & 0xF);
      this.heights[v] = height(index, f);
    }
    for (int py = 0; py < 4; py++) {
      for (int pz = 0; pz < 4; pz++) {
        for (int px = 0; px < 4; px++) {
          int best = 0;
          for (int c = 0; c < 4; c++) {
            final int cx = px * 2 + (c & 1);
            final int cz = pz * 2 + (c >> 1);
            final int lower = this.heights[voxel(cx, py * 2, cz)];
            final int upper = this.heights[voxel(cx, py * 2 + 1, cz)];
            // An occupied upper cell is taken to sit on a full lower cell, so the column is 16
            // plus its height; otherwise only the lower cell counts.
            best = Math.max(best, upper > 0 ? 16 + upper : lower);
          }
          this.octantFill[((by * 4 + py) * OCTANT + bz * 4 + pz) * OCTANT + bx * 4 + px] =
            (byte) (toFill(best) & 0xF);
        }
      }
    }
  }

  /**
   * A cell's height in 16ths: 0 for empty cells, otherwise the material's height
   * for exact children or the fill nibble + 1.
   */
  private int height(int paletteIndex, int fillNibble) {
    if (shapeOfIndex[paletteIndex] == Shapes.EMPTY) return 0;
    // Fill nibbles 0..15 stand for heights 1..16, so an occupied cell is never 0.
    return childrenFinest ? heightOfIndex[paletteIndex] : fillNibble + 1;
  }

  /**
   * Column height in child 16ths (0..32), halved and rounded into the parent's
   * 0..15 fill nibble.
   */
  private static int toFill(int column) {
    // Column 32 gives 16 and nibble 15, 17 gives 9 and 8; columns 0, 1 and 2 all give nibble 0.
    final int sixteenths = (column + 1) / 2;
    return Math.max(1, Math.min(16, sixteenths)) - 1;
  }

  private static int voxel(int x, int y, int z) {
    // Brick-local index: y*64 + z*8 + x for coordinates 0..7.
    return y << 6 | z << 3 | x;
  }

  /**
   * Coarsen a light brick into the octant buffer by max-pooling 2x2x2, so light
   * does not wash out with distance. A uniform brick fills its constant.
   */
  private static void downsampleLight(
    NibbleBricks light, int brick, int bx, int by, int bz, byte[] target) {
    if (light.isUniform(brick)) {
      final byte value = (byte) light.uniformValue(brick);
      for (int y = 0; y < 4; y++) {
        for (int z = 0; z < 4; z++) {
          int row = ((by * 4 + y) * OCTANT + bz * 4 + z) * OCTANT + bx * 4;
          Arrays.fill(target, row, row + 4, value);
        }
      }
      return;
    }
    final byte[] d = light.brickData(brick);
    for (int py = 0; py < 4; py++) {
      for (int pz = 0; pz < 4; pz++) {
        for (int px = 0; px < 4; px++) {
          int max = 0;
          for (int i = 0; i < 8; i++) {
            final int v =
              voxel(px * 2 + (i & 1), py * 2 + (i >> 2), pz * 2 + ((i >> 1) & 1));
            max = Math.max(max, (d[v >> 1] >> ((v & 1) << 2)) & 0xF);
          }
          // Max-pooling keeps a single lit child cell at full strength in the parent.
          target[((by * 4 + py) * OCTANT + bz * 4 + pz) * OCTANT + bx * 4 + px] = (byte) max;
        }
      }
    }
  }

  /**
   * Write the octant buffers into the parent's eight bricks: a uniform brick is
   * filled at once, others voxel by voxel, then light and fill are packed.
   */
  private void writeOctant(LodSection parent, int baseX, int baseY, int baseZ) {
    for (int qy = 0; qy < 2; qy++) {
      for (int qz = 0; qz < 2; qz++) {
        for (int qx = 0; qx < 2; qx++) {
          // Parent brick coordinates: an octant base of 16 is brick 2.
          int brick = LodSection.brickIndex(baseX / 8 + qx, baseY / 8 + qy, baseZ / 8 + qz);
          int ox = qx * 8;
          int oy = qy * 8;
          int oz = qz * 8;
          int first = this.octantMaterials[(oy * OCTANT + oz) * OCTANT + ox];
          boolean uniform = true;
          // The break leaves only the x loop; the uniform tests in the outer conditions stop the
          // rest.
          for (int y = 0; y < 8 && uniform; y++) {
            for (int z = 0; z < 8 && uniform; z++) {
              int row = ((oy + y) * OCTANT + oz + z) * OCTANT + ox;
              for (int x = 0; x < 8; x++) {
                if (this.octantMaterials[row + x] != first) {
                  uniform = false;
                  break;
                }
              }
            }
          }
          if (uniform) {
            // An all-air brick is left as the parent's default.
            if (first != airMaterial) {
              parent.fillBrick(brick, first);
            }
          } else {
            for (int y = 0; y < 8; y++) {
              for (int z = 0; z < 8; z++) {
                int row = ((oy + y) * OCTANT + oz + z) * OCTANT + ox;
                for (int x = 0; x < 8; x++) {
                  int material = this.octantMaterials[row + x];
                  if (material != airMaterial) {
                    parent.set(baseX + ox + x, baseY + oy + y, baseZ + oz + z, material);
                  }
                }
              }
            }
          }
          // Light and fill are written for every brick, including all-air ones.
          writeLightBrick(parent.skyLight(), brick, this.octantSky, ox, oy, oz);
          writeLightBrick(parent.blockLight(), brick, this.octantBlock, ox, oy, oz);
          writeLightBrick(parent.fill(), brick, this.octantFill, ox, oy, oz);
        }
      }
    }
  }

  /**
   * Pack an 8^3 region of a 16^3 byte octant buffer into a nibble brick.
   */
  private void writeLightBrick(
    NibbleBricks light, int brick, byte[] source, int ox, int oy, int oz) {
    for (int y = 0; y < 8; y++) {
      for (int z = 0; z < 8; z++) {
        int row = ((oy + y) * OCTANT + oz + z) * OCTANT + ox;
        for (int x = 0; x < 8; x += 2) {
          // Voxels x and x+1 share one byte, the even one in the low nibble; (y*64+z*8+x)>>1 is
          // the voxel index halved.
          this.nibbles[(y * 64 + z * 8 + x) >> 1] =
            (byte) ((source[row + x] & 0xF) | (source[row + x + 1] << 4));
        }
      }
    }
    light.setBrick(brick, this.nibbles);
  }

  /**
   * Coarsen the biome grid to parent resolution: each 2x2x2 block of child cells
   * casts one vote. A child with a uniform biome passes it on directly.
   */
  private void downsampleBiomes(LodSection child, LodSection parent, int baseX, int baseY, int baseZ) {
    // Each child spans 4 biome cells per axis in the parent and 8 in its own grid; an octant base
    // of 16 is parent biome cell 4.
    int cellsPerAxis = 4;
    final int[] cells = child.biomeCells();
    for (int cy = 0; cy < cellsPerAxis; cy++) {
      for (int cz = 0; cz < cellsPerAxis; cz++) {
        for (int cx = 0; cx < cellsPerAxis; cx++) {
          int biome;
          if (cells == null) {
            biome = child.uniformBiome();
          } else {
            for (int i = 0; i < 8; i++) {
              this.biomeVotes[i] = child.biome(cx * 2 + (i & 1), cy * 2 + (i >> 2), cz * 2 + ((i >> 1) & 1));
            }
            biome = mostFrequentKnown(this.biomeVotes);
          }
          parent.setBiome(baseX / 4 + cx, baseY / 4 + cy, baseZ / 4 + cz, biome);
        }
      }
    }
  }

  /**
   * Earliest most-frequent value ignoring -1; -1 if all are -1.
   */
  private static int mostFrequentKnown(int[] values) {
    int best = -1;
    int bestCount = 0;
    for (int i = 0; i < values.length; i++) {
      int v = values[i];
      if (v == -1) continue;
      int count = 0;
      for (int j = i; j < values.length; j++) {
        if (values[j] == v) count++;
      }
      // The strict comparison keeps the earliest value on ties.
      if (count > bestCount) {
        bestCount = count;
        best = v;
      }
    }
    return best;
  }
}
