#version 460 core
// LOD terrain, fragment stage. Variants as in lod.vert:
//   DEPTH_ONLY          no colour; discards only what the colour pass would not draw
//   DEPTH_ONLY + SOLID  the solid list of the pre-pass: discards nothing
//   EARLY_Z             after the pre-pass (EQUAL test): early depth tests, and the opaque pass
//                       leaves discarding to the pre-pass
//   PLANTS              crossed quads: alpha-tested, shaded without face direction
#ifdef EARLY_Z
layout(early_fragment_tests) in;
#endif

layout(std430, binding = 2) readonly buffer Colors { uint colors[]; };
// binding 3: eight ABGR tints per slot; slot 0 is the fallback biome, slot n biome n - 1.
layout(std430, binding = 3) readonly buffer Tints { uint tints[]; };
// binding 5: bit (z * width + x) * height + y of the game-section grid: drawn by the game.
layout(std430, binding = 5) readonly buffer Drawn { uint drawn[]; };
// binding 7: 32 ints per slot, 64 columns (index z * 8 + x, 4 voxels wide) of biome + 2, two
// 16-bit halves per int, 0 for a column without matter.
layout(std430, binding = 7) readonly buffer BiomeColumns { uint biomeColumns[]; };

uniform ivec3 u_cameraBlock;
uniform vec3 u_cameraFrac;
uniform int u_renderDistance;
uniform ivec3 u_gridMin;       // in game sections
uniform ivec2 u_gridSize;      // width (x and z), height (y)
uniform int u_sodiumRule;
uniform vec4 u_fogColor;
uniform vec2 u_fog;            // start, end
uniform int u_fogCylinder;
uniform int u_translucent;
uniform int u_debugLevels;
uniform int u_biomeBlend;
uniform sampler2D u_atlas;
uniform vec2 u_atlasSize;
uniform float u_textureEnd;

in vec3 v_rel;
in vec2 v_tex;
in vec2 v_local;
in float v_ao;
flat in vec3 v_normal;
flat in uvec3 v_face;
flat in uvec3 v_quad;
flat in int v_slot;
flat in vec3 v_light;

layout(location = 0) out vec4 fragColor;

const vec3 LEVEL_COLORS[8] = vec3[8](
        vec3(1.0, 0.2, 0.2), vec3(1.0, 0.6, 0.1), vec3(1.0, 1.0, 0.2), vec3(0.3, 1.0, 0.3),
        vec3(0.2, 0.9, 1.0), vec3(0.3, 0.4, 1.0), vec3(0.8, 0.3, 1.0), vec3(1.0, 1.0, 1.0));

/** Along one axis, the distance from the camera to a game section widened by a block (Sodium). */
float nearest(int offset, float frac) {
    int lo = offset - 1;
    int hi = offset + 17;
    return float(lo > 0 ? lo : hi < 0 ? hi : 0) - frac;
}

/** Whether the game draws the section holding this block (same test as LodRenderer.gameDrawsAll). */
bool gameDraws(ivec3 blockPos) {
    ivec3 section = blockPos >> 4;
    ivec3 g = section - u_gridMin;
    if (any(lessThan(g, ivec3(0))) || g.x >= u_gridSize.x || g.z >= u_gridSize.x || g.y >= u_gridSize.y) {
        return false;
    }
    int bit = (g.z * u_gridSize.x + g.x) * u_gridSize.y + g.y;
    if ((drawn[bit >> 5] >> uint(bit & 31) & 1u) == 0u) return false;
    if (u_sodiumRule != 0) {
        float d = float(u_renderDistance * 16 - 1);
        ivec3 offset = section * 16 - u_cameraBlock;
        float nx = nearest(offset.x, u_cameraFrac.x);
        float ny = nearest(offset.y, u_cameraFrac.y);
        float nz = nearest(offset.z, u_cameraFrac.z);
        return nx * nx + nz * nz < d * d && abs(ny) < d;
    }
    ivec3 camera = u_cameraBlock >> 4;
    if (abs(section.y - camera.y) > u_renderDistance) return false;
    ivec2 c = max(abs(section.xz - camera.xz) - 1, ivec2(0));
    return c.x * c.x + c.y * c.y < u_renderDistance * u_renderDistance;
}

vec3 linear(vec3 srgb) {
    return pow(srgb, vec3(2.2));
}

vec3 tintOf(uint slot, uint kind) {
    uint i = slot * 8u + kind;
    // A biome past the uploaded table takes the fallback biome.
    if (i >= uint(tints.length())) i = kind;
    return linear(unpackUnorm4x8(tints[i]).rgb);
}

uint biomeColumn(int slot, ivec2 c) {
    int index = c.y * 8 + c.x;
    return biomeColumns[slot * 32 + (index >> 1)] >> uint((index & 1) * 16) & 0xFFFFu;
}

/** The tint of a face; tops and plants blend the surface biomes of the four nearest columns. */
vec3 tint(uint kind) {
    uint own = v_quad.y;
#ifdef PLANTS
    bool surface = true;
#else
    bool surface = v_normal.y > 0.5;
#endif
    if (u_biomeBlend <= 0 || !surface) return tintOf(own, kind);
    vec2 c = v_local / 4.0 - 0.5;
    ivec2 c0 = ivec2(floor(c));
    vec2 f = c - vec2(c0);
    vec3 sum = vec3(0.0);
    for (int i = 0; i < 4; i++) {
        ivec2 o = ivec2(i & 1, i >> 1);
        uint value = biomeColumn(v_slot, clamp(c0 + o, ivec2(0), ivec2(7)));
        float w = (o.x == 1 ? f.x : 1.0 - f.x) * (o.y == 1 ? f.y : 1.0 - f.y);
        // Column values are biome + 2, tint slots biome + 1.
        sum += w * tintOf(value == 0u ? own : value - 1u, kind);
    }
    return sum;
}

vec4 tile(uint index, vec2 t, vec2 dx, vec2 dy) {
    vec2 origin = vec2(index % 128u, index / 128u) * 16.0;
    vec2 texel = origin + clamp(fract(t), 0.0, 0.999) * 16.0;
    return textureGrad(u_atlas, texel / u_atlasSize, dx, dy);
}

void main() {
    // Derivatives first, while every fragment of the quad is still running.
    vec2 dx = dFdx(v_tex) * 16.0 / u_atlasSize;
    vec2 dy = dFdy(v_tex) * 16.0 / u_atlasSize;
#if defined(DEPTH_ONLY) && defined(SOLID)
    // Solid sections neither cut out nor overlap the game's sections.
#else
    uint untinted = v_face.x;
    uint tinted = v_face.y;
    uint tiles = v_face.z;
    bool textured = (tiles & 0xFFFFu) != 0u && length(v_rel) < u_textureEnd;
    vec4 texel = textured ? tile((tiles & 0xFFFFu) - 1u, v_tex, dx, dy) : vec4(0.0);

#if defined(EARLY_Z)
    // The pre-pass already discarded the opaque fragments; only the translucent pass decides here.
    bool discards = u_translucent != 0;
#else
    bool discards = true;
#endif
    if (discards) {
        // Blocks the game draws itself: the point is moved a little into the voxel behind it, so
        // a face on a section border belongs to its own block.
        vec3 inside = v_rel + u_cameraFrac - v_normal * 0.01;
        if (gameDraws(u_cameraBlock + ivec3(floor(inside)))) discard;
#ifdef PLANTS
        if (textured) {
            if (texel.a < 0.5) discard;
        } else {
            // Untextured plants keep their coverage as a dither.
            float noise = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
            if (unpackUnorm4x8(untinted).a <= noise) discard;
        }
#else
        if (textured && (tinted & 0x80000000u) != 0u && texel.a < 0.5 && u_translucent == 0) discard;
#endif
    }

#ifndef DEPTH_ONLY
    // Colours are combined in linear space: untinted part + tinted part x biome tint.
    vec4 base = unpackUnorm4x8(untinted);
    bool hasTint = (tinted & 0x7FFFFFFFu) != 0u;
    vec3 tintColor = hasTint ? tint(tinted >> 24 & 7u) : vec3(0.0);
    vec3 color;
    float alpha;
    if (textured) {
        color = texel.rgb;
        alpha = texel.a;
        if (hasTint) {
            uint tintedTile = tiles >> 16;
            color += (tintedTile != 0u ? tile(tintedTile - 1u, v_tex, dx, dy).rgb
                    : linear(unpackUnorm4x8(tinted).rgb)) * tintColor;
        }
    } else {
        color = linear(base.rgb);
        alpha = base.a;
        if (hasTint) color += linear(unpackUnorm4x8(tinted).rgb) * tintColor;
    }
    color = pow(clamp(color, 0.0, 1.0), vec3(1.0 / 2.2));
    if (u_debugLevels != 0) color = LEVEL_COLORS[min(v_quad.z, 7u)];

    // Face shading as the game's: top 1.0, bottom 0.5, x sides 0.6, z sides 0.8; plants 0.9.
    vec3 n = abs(v_normal);
#ifdef PLANTS
    float shade = 0.9;
#else
    float shade = n.y > 0.5 ? (v_normal.y > 0.0 ? 1.0 : 0.5) : n.x > 0.5 ? 0.6 : 0.8;
#endif
    color *= v_light * shade * v_ao;

    float distance = u_fogCylinder != 0 ? max(length(v_rel.xz), abs(v_rel.y)) : length(v_rel);
    float fog = u_fog.y > u_fog.x ? clamp((distance - u_fog.x) / (u_fog.y - u_fog.x), 0.0, 1.0)
            : float(distance >= u_fog.y);
    color = mix(color, u_fogColor.rgb, fog * u_fogColor.a);
    fragColor = vec4(color, u_translucent != 0 ? alpha : 1.0);
#endif
#endif
}
