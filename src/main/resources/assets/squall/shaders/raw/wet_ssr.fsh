#version 150

// Wet ground, puddles, wet walls and leaves, snow and dew, drawn over a copy of the scene.
// ColorModulator: wetness, puddle threshold, storm time in seconds, rain.
// ModelOffset: screen march steps, refine steps + 8 * map march steps, mesh radius.
// TextureMat, by column: 0 horizon rgb, snow + 2 * dew code; 1 zenith rgb, sun x;
// 2 screen width and height, strength, map shift (0 for no map);
// 3 the three hollow thresholds, the sun's y sign times (1 + clear + 2 * fog in 255ths).
// Vertex colour r is the kind: ground 1 (0.95 a step, 0.87 frozen), covered ground 0.75 (0.62
// frozen), wall 0.5, leaf or grass 0.2 (0.3 frozen). Ground: g exposure, b held water, a pooling
// and flow (0.5 on level ground). Wall: g rain, b runoff. Leaf and grass: g wetness.

uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2D Glow;
uniform sampler2D Waves;
uniform sampler2D World;
uniform sampler2D Atlas;
uniform sampler2D Lightmap;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 TextureMat;
uniform vec4 ColorModulator;
uniform vec3 ModelOffset;

in vec3 localPos;
in vec3 viewPos;
in vec2 texCoord;
in vec4 vertexColor;
flat in mat4 invProj;

out vec4 fragColor;

// The same lattice values as Puddles.depth, one pattern per layer.
float hash(vec2 c, uint layer) {
    uvec2 u = uvec2(ivec2(floor(c)));
    uint h = u.x * 374761393u + u.y * 668265263u + layer * 1013904223u;
    h = (h ^ (h >> 13u)) * 1274126177u;
    return float((h ^ (h >> 16u)) & 0xFFFFFFu) / 16777215.0;
}

float hash(vec2 c) {
    return hash(c, 0u);
}

float noise(vec2 p, uint layer) {
    vec2 i = floor(p);
    vec2 f = p - i;
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i, layer), hash(i + vec2(1.0, 0.0), layer), f.x),
               mix(hash(i + vec2(0.0, 1.0), layer), hash(i + vec2(1.0, 1.0), layer), f.x), f.y);
}

float noise(vec2 p) {
    return noise(p, 0u);
}

// Where puddles lie: 0..1 over world x and z, as Puddles.depth.
float puddleDepth(vec2 xz) {
    return 0.65 * noise(xz / 7.0, 0u) + 0.35 * noise(xz / 2.5, 1u);
}

// The view-space position of the scene at a screen point.
vec3 scenePos(vec2 uv) {
    float depth = texture(SceneDepth, uv).r;
#ifdef RENDERPEARL_DEPTH_IS_ZERO_TO_ONE
    float ndc = depth;
#else
    float ndc = depth * 2.0 - 1.0;
#endif
    vec4 view = invProj * vec4(uv * 2.0 - 1.0, ndc, 1.0);
    return view.xyz / view.w;
}

// The screen point of a view-space point; off the screen when it lies behind the eye.
vec2 toScreen(vec3 view) {
    vec4 clip = ProjMat * vec4(view, 1.0);
    return clip.w > 0.0 ? clip.xy / clip.w * 0.5 + 0.5 : vec2(-1.0);
}

bool onScreen(vec2 uv) {
    return all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)));
}

// Marches the reflected ray over the scene's depth, refining where it passes behind a surface.
// A surface that does not stand out of the reflecting plane is the plane itself, seen at a
// slant through a pixel's depth, and is passed by.
bool marchScreen(vec3 from, vec3 dir, vec3 normal, int steps, int refine, float reach, out vec2 hit) {
    vec3 stride = dir * (reach / float(steps));
    float thickness = 2.0 * length(stride) + 0.2;
    vec3 p = from + stride * hash(gl_FragCoord.xy);
    hit = vec2(-1.0);
    for (int i = 0; i < steps; i++) {
        vec3 before = p;
        p += stride;
        vec2 uv = toScreen(p);
        if (!onScreen(uv)) return false;
        float behind = scenePos(uv).z - p.z;
        if (behind > 0.0 && behind < thickness && dot(scenePos(uv) - from, normal) > 0.1) {
            for (int k = 0; k < refine; k++) {
                vec3 mid = (before + p) * 0.5;
                vec2 at = toScreen(mid);
                if (onScreen(at) && scenePos(at).z - mid.z > 0.0) p = mid; else before = mid;
            }
            hit = toScreen(p);
            return true;
        }
    }
    return false;
}

// One 32-bit word of the World map. Row vz + 64 * vy; column 64 * slot + vx, the slots being
// 0 the cell (rgb the tint or map colour, alpha sky light * 16 + block light), 1..6 the face
// sprites (up, down, east, west, north, south), 7..12 their mappings, 13 the shape code and
// 14..21 its boxes or its 4x4x4 mask.
uint word(ivec3 v, int slot) {
    uvec4 b = uvec4(texelFetch(World, ivec2(v.x + 64 * slot, v.z + 64 * v.y), 0) * 255.0 + 0.5);
    return b.r | (b.g << 8u) | (b.b << 16u) | (b.a << 24u);
}

// Where the ray, inside voxel v between t0 and t1, meets the block's shape; face is the
// face it meets (0 up, 1 down, 2 east, 3 west, 4 north, 5 south).
bool meetShape(ivec3 v, vec3 o, vec3 d, float t0, float t1, inout float t, inout int face) {
    uint shape = word(v, 13);
    uint form = shape >> 24u;
    if (form == 0u) return true;
    vec3 base = vec3(v);
    if (form == 2u) {
        uvec2 mask = uvec2(word(v, 14), word(v, 15));
        for (int i = 0; i < 8; i++) {
            t = mix(t0, t1, (float(i) + 0.5) / 8.0);
            ivec3 s = clamp(ivec3((o + d * t - base) * 4.0), 0, 3);
            int bit = s.x + s.z * 4 + s.y * 16;
            uint bits = bit < 32 ? mask.x >> uint(bit) : mask.y >> uint(bit - 32);
            if ((bits & 1u) != 0u) return true;
        }
        return false;
    }
    // Boxes in sixteenths: per axis byte, the start in the low nibble and end - 1 in the high.
    int count = form == 1u ? 1 : int(shape & 0xFFu);
    bool met = false;
    float best = t1;
    for (int k = 0; k < 8 && k < count; k++) {
        uint box = form == 1u ? shape : word(v, 14 + k);
        vec3 lo = base + vec3(box & 15u, (box >> 8u) & 15u, (box >> 16u) & 15u) / 16.0;
        vec3 hi = base + (vec3((box >> 4u) & 15u, (box >> 12u) & 15u, (box >> 20u) & 15u) + 1.0) / 16.0;
        vec3 a = (lo - o) / d;
        vec3 b = (hi - o) / d;
        vec3 near = min(a, b);
        float enter = max(max(near.x, near.y), near.z);
        float leave = min(min(max(a, b).x, max(a, b).y), max(a, b).z);
        if (enter <= leave && leave >= t0 && enter < best) {
            met = true;
            best = max(enter, t0);
            face = enter == near.x ? (d.x > 0.0 ? 3 : 2) : enter == near.y ? (d.y > 0.0 ? 1 : 0) : (d.z > 0.0 ? 4 : 5);
        }
    }
    t = best;
    return met;
}

// The block face's colour from its sprite in the atlas, lit by the cell's light.
vec4 faceColour(ivec3 v, vec3 at, int face, uint cell) {
    uint sprite = word(v, 1 + face);
    vec3 colour = vec3(cell & 255u, (cell >> 8u) & 255u, (cell >> 16u) & 255u) / 255.0;
    float alpha = 1.0;
    if (sprite != 0u) {
        vec3 f = clamp(at - vec3(v), 0.0, 1.0);
        vec2 p = face == 0 ? f.xz : face == 1 ? vec2(f.x, 1.0 - f.z) : face == 2 ? vec2(1.0 - f.z, 1.0 - f.y)
               : face == 3 ? vec2(f.z, 1.0 - f.y) : face == 4 ? vec2(1.0 - f.x, 1.0 - f.y) : vec2(f.x, 1.0 - f.y);
        // The mapping: texture u and v from face x and y, whole coefficients -1..1 (stored + 1)
        // and offsets (stored + 64), all in sixteenths of the sprite.
        uint m = word(v, 7 + face);
        vec2 q = p * 16.0;
        vec2 tex = vec2(dot(vec2(float(m & 3u), float((m >> 2u) & 3u)) - 1.0, q) + float((m >> 8u) & 255u) - 64.0,
                        dot(vec2(float((m >> 4u) & 3u), float((m >> 6u) & 3u)) - 1.0, q) + float((m >> 16u) & 255u) - 64.0);
        ivec2 size = textureSize(Atlas, 0);
        int unit = 1;
        while (max(size.x, size.y) > 4096 * unit) unit *= 2;
        float span = float(int((sprite >> 24u) & 127u) * 4 * unit);
        vec2 origin = vec2(float(sprite & 4095u), float((sprite >> 12u) & 4095u)) * float(unit);
        vec4 texel = texelFetch(Atlas, ivec2(origin + clamp(tex / 16.0, 0.0, 0.999) * span), 0);
        colour = texel.rgb * ((sprite >> 31u) != 0u ? colour : vec3(1.0));
        alpha = texel.a;
    }
    uint light = cell >> 24u;
    return vec4(colour * texture(Lightmap, (vec2(light & 15u, light >> 4u) + 0.5) / 16.0).rgb, alpha);
}

// Marches the ray voxel by voxel through the World map, from a point of the mesh.
bool marchMap(vec3 from, vec3 dir, int steps, out vec3 colour) {
    colour = vec3(0.0);
    int code = int(TextureMat[2].w + 0.5) - 1;
    if (code < 0) return false;
    // The map anchor minus the mesh anchor, each axis stored + 15 in base 31.
    ivec3 shift = ivec3(code % 31, (code / 31) % 31, code / 961) - 15;
    vec3 o = from - vec3(shift) + vec3(32.0, 8.0, 32.0);
    vec3 d = mix(vec3(1e-5), dir, greaterThan(abs(dir), vec3(1e-5)));
    ivec3 v = ivec3(floor(o));
    ivec3 stepTo = ivec3(sign(d));
    vec3 delta = abs(1.0 / d);
    vec3 next = (vec3(v) + max(vec3(stepTo), 0.0) - o) / d;
    for (int i = 0; i < steps; i++) {
        vec3 pick = step(next, next.yzx) * step(next, next.zxy);
        pick.y *= 1.0 - pick.x;
        pick.z *= 1.0 - max(pick.x, pick.y);
        float t0 = dot(pick, next);
        v += ivec3(pick) * stepTo;
        next += pick * delta;
        if (any(lessThan(v, ivec3(0))) || any(greaterThanEqual(v, ivec3(64, 32, 64)))) return false;
        uint cell = word(v, 0);
        if ((cell & 0xFFFFFFu) == 0u) continue;
        int face = pick.x > 0.0 ? (stepTo.x > 0 ? 3 : 2) : pick.y > 0.0 ? (stepTo.y > 0 ? 1 : 0) : (stepTo.z > 0 ? 4 : 5);
        float t = t0;
        if (!meetShape(v, o, d, t0, min(min(next.x, next.y), next.z), t, face)) continue;
        vec4 seen = faceColour(v, o + d * t, face, cell);
        if (seen.a < 0.1) continue;
        colour = seen.rgb;
        return true;
    }
    return false;
}

vec3 skyColour(vec3 dir) {
    vec3 sky = mix(TextureMat[0].rgb, TextureMat[1].rgb, sqrt(clamp(dir.y, 0.0, 1.0)));
    float code = abs(TextureMat[3].w);
    float clear = mod(code - 1.0, 2.0);
    // The sun moves in the x-y plane, so its x and the sign of its y give the whole direction.
    float sunX = TextureMat[1].w;
    vec3 sun = vec3(sunX, sign(TextureMat[3].w) * sqrt(max(0.0, 1.0 - sunX * sunX)), 0.0);
    return sky + clear * step(0.0, sun.y) * pow(max(dot(dir, sun), 0.0), 400.0) * vec3(3.0, 2.7, 2.2);
}

// Rings of rain drops falling into standing water, as a tilt of the surface.
vec2 rainRings(vec2 xz, float time) {
    vec2 cell = floor(xz * 2.0);
    vec2 centre = (cell + 0.3 + 0.4 * vec2(hash(cell + 5.0), hash(cell + 9.0))) * 0.5;
    float age = fract(time * 0.9 + hash(cell));
    vec2 off = xz - centre;
    float r = length(off) - age * 0.3;
    return off / max(length(off), 1e-3) * sin(r * 60.0) * exp(-r * r * 600.0) * (1.0 - age) * 0.4;
}

void main() {
    vec2 uv = gl_FragCoord.xy / TextureMat[2].xy;
    // Over a hole in a leaf or beside a grass blade the scene lies behind the mesh: left alone.
    if (scenePos(uv).z < viewPos.z - 0.15) discard;
    vec3 scene = texture(SceneColor, uv).rgb;
    float time = ColorModulator.z;
    float strength = clamp(TextureMat[2].z, 0.0, 1.5);

    float kind = vertexColor.r;
    bool ground = kind > 0.55;
    bool wall = !ground && kind > 0.4;
    bool frozen = ground ? abs(kind - 0.87) < 0.04 || abs(kind - 0.62) < 0.04 : !wall && kind > 0.25;
    float water = ground ? max(vertexColor.g, vertexColor.b) : vertexColor.g;
    if (wall) {
        // Runoff streams down the wall where water comes from above.
        float streams = noise(vec2(texCoord.x * 6.0, (texCoord.y + time * 1.5) * 0.6));
        water *= 0.6 + vertexColor.b * (0.3 + 0.6 * streams);
    }
    float wet = frozen ? 0.0 : clamp(ColorModulator.x * water, 0.0, 1.0);

    float puddle = 0.0;
    if (ground && !frozen) {
        // Water gathers (a toward 1) below the threshold down through the hollows' rim, middle
        // and foot, and runs off (a toward 0) as far above the threshold as the rim is below it.
        float a = vertexColor.a;
        vec3 hollow = TextureMat[3].xyz;
        float plain = ColorModulator.y;
        float s = clamp(a * 6.0 - 3.0, 0.0, 3.0);
        float threshold = a < 0.5 ? mix(2.0 * plain - hollow.x, plain, a * 2.0)
                : s < 1.0 ? mix(plain, hollow.x, s)
                : s < 2.0 ? mix(hollow.x, hollow.y, s - 1.0) : mix(hollow.y, hollow.z, s - 2.0);
        puddle = smoothstep(threshold, threshold + 0.04, puddleDepth(texCoord)) * min(1.0, water) * step(0.001, ColorModulator.x);
    }

    // The surface normal in world axes, facing the eye; ripples tilt the ground's.
    vec3 eye = normalize(transpose(mat3(ModelViewMat)) * viewPos);
    vec3 normal = ground ? vec3(0.0, 1.0, 0.0) : normalize(cross(dFdx(localPos), dFdy(localPos)));
    if (dot(normal, eye) > 0.0) normal = -normal;
    vec3 plane = normal;
    if (ground) {
        vec2 tilt = texture(Waves, uv).xy + (puddle > 0.0 ? rainRings(texCoord, time) * ColorModulator.w : vec2(0.0));
        normal = normalize(normal + vec3(tilt.x, 0.0, tilt.y));
    }

    vec3 colour = scene;
    if (wet > 0.01 || puddle > 0.01) {
        // A ripple never turns the reflection into the surface itself.
        vec3 ray = reflect(eye, normal);
        ray -= 2.0 * min(dot(ray, plane), 0.0) * plane;
        int counts = int(ModelOffset.y + 0.5);
        vec3 reflected;
        if (!marchMap(localPos + plane * 0.02, ray, min(counts >> 3, 256), reflected)) reflected = skyColour(ray);
        // Fog reported by another mod veils what is reflected.
        float fog = floor((abs(TextureMat[3].w) - 1.0) * 0.5) / 255.0;
        reflected = mix(reflected, TextureMat[0].rgb, fog * 0.6);
        vec2 hit;
        int steps = clamp(int(ModelOffset.x + 0.5), 1, 256);
        vec3 viewRay = mat3(ModelViewMat) * ray;
        vec3 viewNormal = mat3(ModelViewMat) * plane;
        if (marchScreen(viewPos + viewNormal * 0.05, viewRay, viewNormal, steps, counts & 7, max(ModelOffset.z, 8.0), hit)) {
            vec2 edge = min(hit, 1.0 - hit);
            reflected = mix(reflected, texture(SceneColor, hit).rgb, smoothstep(0.0, 0.08, min(edge.x, edge.y)));
        }
        reflected += texture(Glow, onScreen(hit) ? hit : uv).rgb * 0.5;

        float fresnel = 0.02 + 0.98 * pow(1.0 - max(dot(-eye, normal), 0.0), 5.0);
        colour = scene * (1.0 - 0.4 * wet * min(strength, 1.0));
        colour = mix(colour, reflected, min(1.0, wet * (0.08 + 0.6 * fresnel) * strength));
        colour = mix(colour, mix(scene * 0.5, reflected, 0.15 + 0.85 * fresnel), min(1.0, puddle * strength));
    }

    float snow = mod(TextureMat[0].w, 2.0);
    if (frozen && snow > 0.0) {
        float cover = clamp(snow * water * 1.4 - 0.4 * noise(texCoord * 3.0), 0.0, 1.0);
        float light = clamp(max(scene.r, max(scene.g, scene.b)) * 1.7, 0.05, 1.0);
        colour = mix(colour, vec3(0.92, 0.95, 1.0) * light, cover);
    }

    float dewCode = floor(TextureMat[0].w * 0.5);
    float dew = mod(dewCode, 64.0) / 63.0 * (wall ? 0.0 : ground ? vertexColor.g * 0.5 : 1.0);
    if (dew > 0.0) {
        float glitter = floor(dewCode / 64.0) / 63.0;
        vec2 grain = floor(texCoord * 24.0 + localPos.y * 7.0);
        float sparkle = step(1.0 - 0.04 * glitter, hash(grain)) * (0.5 + 0.5 * sin(time * 3.0 + hash(grain + 3.0) * 40.0));
        colour = mix(colour, colour * 1.12 + 0.02, dew * 0.5) + sparkle * dew * max(scene.g, 0.2) * 1.5;
    }

    fragColor = vec4(colour, 1.0);
}
