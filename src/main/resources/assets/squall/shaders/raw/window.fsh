#version 150

// Rain on glass open to the sky and frost on cold glass, over a copy of the scene.
// ColorModulator: wetness, rain, storm time in seconds, thunder.
// TextureMat: [0][0] frost, [2][0] and [2][1] the screen's width and height.
// Vertex colour: r exposed to the rain, g cold glass, b and a where the sheet starts and ends
// along its block. UV: world position along the sheet and world height.

uniform sampler2D SceneColor;

uniform mat4 TextureMat;
uniform vec4 ColorModulator;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

float hash(vec2 c) {
    uvec2 u = uvec2(ivec2(floor(c)));
    uint h = u.x * 374761393u + u.y * 668265263u;
    h = (h ^ (h >> 13u)) * 1274126177u;
    return float((h ^ (h >> 16u)) & 0xFFFFu) / 65535.0;
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = p - i;
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}

void main() {
    vec2 uv = gl_FragCoord.xy / vec2(TextureMat[2][0], TextureMat[2][1]);
    vec2 p = texCoord;
    float time = ColorModulator.z;
    float wet = vertexColor.r * clamp(ColorModulator.x, 0.0, 1.0);
    float rain = vertexColor.r * clamp(ColorModulator.y, 0.0, 1.0);

    // Beads of water resting on the glass, more of them the wetter it is.
    vec2 cell = floor(p * 10.0);
    vec2 off = (p * 10.0 - cell - 0.2 - 0.6 * vec2(hash(cell), hash(cell + 7.0))) / (0.15 + 0.25 * hash(cell + 3.0));
    float bead = step(hash(cell + 11.0), wet * 0.7) * max(0.0, 1.0 - dot(off, off));
    vec2 tilt = off * bead;

    // Streaks: in some columns a drop runs down, leaving a fading trail above it.
    float column = floor(p.x * 6.0);
    float phase = fract((p.y + time * (0.4 + 0.8 * hash(vec2(column, 1.0)))) * 0.5 + hash(vec2(column, 2.0)));
    float across = fract(p.x * 6.0) - 0.5 - 0.15 * sin(p.y * 3.0 + column);
    float run = step(hash(vec2(column, 5.0)), rain) * (1.0 - smoothstep(0.0, 0.12, abs(across)))
            * (phase < 0.04 ? 1.0 : max(0.0, 0.6 - phase) * 0.8);
    tilt += vec2(across * 8.0, phase < 0.04 ? 1.0 : 0.0) * run;
    float water = max(bead, run);

    vec4 colour = vec4(0.0);
    if (water > 0.0) {
        vec3 seen = texture(SceneColor, uv + tilt * 0.01).rgb;
        colour = vec4(seen * 0.9 + 0.12 * water * (1.0 + ColorModulator.w), min(1.0, water) * 0.85);
    }

    // Frost grows in from the pane's edges as it thickens.
    float frost = vertexColor.g * TextureMat[0][0];
    if (frost > 0.0) {
        float along = fract(p.x);
        float edge = min(min(along - vertexColor.b, vertexColor.a - along), min(fract(p.y), 1.0 - fract(p.y)));
        float grain = noise(p * 9.0) * 0.6 + noise(p * 31.0) * 0.4;
        float ice = smoothstep(0.0, 0.06, frost * 0.7 - edge + 0.25 * (grain - 0.5)) * (0.6 + 0.4 * grain);
        vec2 px = 3.0 / vec2(TextureMat[2][0], TextureMat[2][1]);
        vec3 blur = (texture(SceneColor, uv + px).rgb + texture(SceneColor, uv - px).rgb
                + texture(SceneColor, uv + vec2(px.x, -px.y)).rgb + texture(SceneColor, uv + vec2(-px.x, px.y)).rgb) * 0.25;
        vec3 rime = mix(blur, vec3(0.86, 0.91, 0.97) * (0.25 + max(blur.r, max(blur.g, blur.b))), 0.55);
        float a = min(1.0, ice * frost) * 0.9;
        colour = vec4(mix(colour.rgb, rime, a / max(a + colour.a * (1.0 - a), 1e-4)), a + colour.a * (1.0 - a));
    }

    if (colour.a <= 0.0) discard;
    fragColor = colour;
}
