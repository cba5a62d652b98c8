#version 460 core
// LOD terrain, vertex stage. No vertex attributes: every vertex is pulled from the quad buffer.
// LodRenderer draws each quad as indices 4q+0, 4q+1, 4q+3 / 4q+0, 4q+3, 4q+2 with the quad range
// relative to the section as base vertex and the section's slot as base instance, so
// gl_VertexID = 4 * (quad within the section) + corner and gl_BaseInstance = slot.
//
// Variants (GlProgram puts the #defines right after #version):
//   DEPTH_ONLY  depth pre-pass: no colour, light or ambient occlusion work
//   SOLID       with DEPTH_ONLY, the solid list: nothing is discarded
//   EARLY_Z     colour pass after the pre-pass (fragment stage only)
//   PLANTS      the plant list: crossed quads (directions 6 and 7), turned toward the camera

// binding 0: quads, one 64-bit Quad each, read as (low, high) words.
//   low:  x 0-4, y 5-9, z 10-14, sizeU-1 15-19, sizeV-1 20-24, direction 25-27, material 28-31
//   high: material 0-11, biome+1 12-20, sky light 21-24, block light 25-28, fill-1 29-31
layout(std430, binding = 0) readonly buffer Quads { uvec2 quads[]; };
// binding 1: eight ints per slot: origin x, y, z in blocks, level, first quad, quad count,
// occupancy flag, padding.
layout(std430, binding = 1) readonly buffer Sections { int sections[]; };
// binding 2: 27 ints per material: per face (untinted ABGR, tinted ABGR | kind << 24 | cutout
// bit 31, tiles + 1 in two 16-bit halves), then the height as float bits, then eight boxes.
layout(std430, binding = 2) readonly buffer Colors { uint colors[]; };
// binding 4: 1024 ints per slot, bit x of row y * 32 + z set for an opaque cell.
layout(std430, binding = 4) readonly buffer Occupancy { uint occupancy[]; };
// binding 6: 27 ints per slot, (dx+1)*9 + (dy+1)*3 + (dz+1): slot + 1 of an occluding neighbour.
layout(std430, binding = 6) readonly buffer Neighbors { int neighbors[]; };

uniform mat4 u_viewProj;
uniform ivec3 u_cameraBlock;
uniform vec3 u_cameraFrac;
uniform vec2 u_depthRange;
uniform sampler2D u_lightmap;

// The pre-pass and the EQUAL-tested colour pass must produce the same depth.
invariant gl_Position;

out vec3 v_rel;            // position relative to the camera, in blocks
out vec2 v_tex;            // face coordinates in voxels, along the tile's two axes
out vec2 v_local;          // section-local x, z in voxels
out float v_ao;
flat out vec3 v_normal;
flat out uvec3 v_face;     // the material's record for this face
flat out uvec3 v_quad;     // material, biome slot, level
flat out int v_slot;
flat out vec3 v_light;     // lightmap colour

const float AO[4] = float[4](0.55, 0.7, 0.85, 1.0);

// Whether the cell at section-local c (-1..32 per axis) is opaque, looking into a neighbour
// section when c leaves the section.
bool opaqueCell(int slot, bool own, ivec3 c) {
    ivec3 d = ivec3(greaterThan(c, ivec3(31))) - ivec3(lessThan(c, ivec3(0)));
    int s = slot;
    if (d == ivec3(0)) {
        if (!own) return false;
    } else {
        s = neighbors[slot * 27 + (d.x + 1) * 9 + (d.y + 1) * 3 + d.z + 1] - 1;
        if (s < 0) return false;
    }
    ivec3 l = c - d * 32;
    return (occupancy[s * 1024 + l.y * 32 + l.z] >> uint(l.x) & 1u) != 0u;
}

void main() {
    int slot = gl_BaseInstance;
    int record = slot * 8;
    ivec3 origin = ivec3(sections[record], sections[record + 1], sections[record + 2]);
    int level = sections[record + 3];
    int quadIndex = sections[record + 4] + (gl_VertexID >> 2);
    int corner = gl_VertexID & 3;

    uvec2 q = quads[quadIndex];
    ivec3 cell = ivec3(q.x & 31u, q.x >> 5 & 31u, q.x >> 10 & 31u);
    int sizeU = int(q.x >> 15 & 31u) + 1;
    int sizeV = int(q.x >> 20 & 31u) + 1;
    int dir = int(q.x >> 25 & 7u);
    uint material = q.x >> 28 | (q.y & 0xFFFu) << 4;
    uint biomeSlot = q.y >> 12 & 0x1FFu;
    uint sky = q.y >> 21 & 15u;
    uint block = q.y >> 25 & 15u;
    uint fill = (q.y >> 29) + 1u;
    uint record27 = material * 27u;

    // Corner (s, t) in 0..1: corners 0-1-3 and 0-3-2 run counter-clockwise in (s, t).
    int cs = corner & 1;
    int ct = corner >> 1;
    vec3 p;        // section-local position in voxels
    vec3 normal;
    int face;      // face record of the material
    float ao = 1.0;
#ifdef PLANTS
    // A plant cell's two diagonals, bottom to top. Culling stays on, so a quad seen from behind
    // is mirrored along s, which reverses its winding, and its normal turned around.
    vec2 from = dir == 6 ? vec2(0.0, 0.0) : vec2(1.0, 0.0);
    vec2 along = dir == 6 ? vec2(1.0, 1.0) : vec2(-1.0, 1.0);
    normal = normalize(vec3(-along.y, 0.0, along.x));
    vec3 center = vec3(origin - u_cameraBlock) + (vec3(cell) + 0.5) * float(1 << level) - u_cameraFrac;
    float s = float(cs);
    if (dot(normal, center) > 0.0) {
        s = 1.0 - s;
        normal = -normal;
    }
    p = vec3(cell) + vec3(from.x + along.x * s, float(ct), from.y + along.y * s);
    // Plants keep one tile, laid with a along the height and b along the diagonal.
    v_tex = vec2(float(ct), s);
    face = 0;
#else
    // Directions 6 and 7 (crossed quads) never reach this variant; clamped to keep indices valid.
    int axis = min(dir >> 1, 2);
    bool positive = (dir & 1) != 0;
    // u runs along the next axis and v along the one after: u x v points along +axis.
    int ua = (axis + 1) % 3;
    int va = (axis + 2) % 3;
    int cu = positive ? cs : ct;
    int cv = positive ? ct : cs;
    vec3 lo = vec3(cell);
    vec3 hi = lo;
    uint firstBox = colors[record27 + 19u];
    if (level == 0 && firstBox != 0u) {
        // A shaped cell: fill carries the box number, the box its extent in sixteenths.
        uint box = colors[record27 + 19u + ((fill - 1u) & 7u)];
        lo += vec3(box & 31u, box >> 5 & 31u, box >> 10 & 31u) / 16.0;
        hi += vec3(box >> 15 & 31u, box >> 20 & 31u, box >> 25 & 31u) / 16.0;
    } else {
        hi[ua] += float(sizeU);
        hi[va] += float(sizeV);
        hi[axis] += 1.0;
        // The top cell stands fill eighths of a voxel high, times the material's own height at
        // level 0 (above it the fill already holds the height).
        float height = float(fill) / 8.0;
        if (level == 0) height *= uintBitsToFloat(colors[record27 + 18u]);
        hi.y += height - 1.0;
    }
    if (dir >= 6) {
        // Only the PLANTS variant draws crossed quads: here they collapse to a point.
        lo = hi = vec3(0.0);
    }
    p[axis] = positive ? hi[axis] : lo[axis];
    p[ua] = cu == 1 ? hi[ua] : lo[ua];
    p[va] = cv == 1 ? hi[va] : lo[va];
    normal = vec3(0.0);
    normal[axis] = positive ? 1.0 : -1.0;
    v_tex = vec2(p[ua], p[va]);
    face = dir;
#ifndef DEPTH_ONLY
    if (level != 0 || firstBox == 0u) {
        // Ambient occlusion from the three cells in front of the face that touch this corner.
        bool own = sections[record + 6] != 0;
        ivec3 front = cell;
        front[axis] += positive ? 1 : -1;
        int uIn = cu == 1 ? cell[ua] + sizeU - 1 : cell[ua];
        int uOut = cu == 1 ? uIn + 1 : uIn - 1;
        int vIn = cv == 1 ? cell[va] + sizeV - 1 : cell[va];
        int vOut = cv == 1 ? vIn + 1 : vIn - 1;
        ivec3 a = front;
        a[ua] = uOut;
        a[va] = vIn;
        ivec3 b = front;
        b[ua] = uIn;
        b[va] = vOut;
        ivec3 c = front;
        c[ua] = uOut;
        c[va] = vOut;
        bool sideA = opaqueCell(slot, own, a);
        bool sideB = opaqueCell(slot, own, b);
        bool cornerC = opaqueCell(slot, own, c);
        int open = sideA && sideB ? 0 : 3 - int(sideA) - int(sideB) - int(cornerC);
        ao = AO[open];
    }
#endif
#endif

    vec3 rel = vec3(origin - u_cameraBlock) + p * float(1 << level) - u_cameraFrac;
    vec4 clip = u_viewProj * vec4(rel, 1.0);
    // Depth of its own over u_depthRange (near, far), so far terrain is not cut at the game's
    // far plane.
    float near = u_depthRange.x;
    float far = u_depthRange.y;
    clip.z = (clip.w * (far + near) - 2.0 * far * near) / (far - near);
    gl_Position = clip;

    v_rel = rel;
    v_local = p.xz;
    v_ao = ao;
    v_normal = normal;
    uint f = record27 + uint(face) * 3u;
    v_face = uvec3(colors[f], colors[f + 1u], colors[f + 2u]);
    v_quad = uvec3(material, biomeSlot, uint(level));
    v_slot = slot;
#ifdef DEPTH_ONLY
    v_light = vec3(1.0);
#else
    // The game's 16 x 16 lightmap: block light across, sky light down.
    v_light = texture(u_lightmap, (vec2(block, sky) + 0.5) / 16.0).rgb;
#endif
}
