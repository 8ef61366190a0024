#version 150

// The bright parts of the scene, blurred into the quarter-size glow target. ColorModulator.x and
// .y are the tight and wide tap spreads, in texels of the glow target.

uniform sampler2D SceneColor;
uniform vec4 ColorModulator;

in vec2 texCoord;

out vec4 fragColor;

// Only what is near full brightness glows: lamps, fire, lit windows.
vec3 bright(vec2 uv) {
    vec3 c = texture(SceneColor, uv).rgb;
    float peak = max(c.r, max(c.g, c.b));
    return c * smoothstep(0.55, 1.0, peak);
}

void main() {
    // One texel of the target this pass draws into, in 0..1 units.
    vec2 texel = abs(vec2(dFdx(texCoord.x), dFdy(texCoord.y)));
    vec3 sum = bright(texCoord) * 0.2;
    // Two rings of eight taps; the weights add up to 1.
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * 0.785398;
        vec2 dir = vec2(cos(angle), sin(angle)) * texel;
        sum += bright(texCoord + dir * ColorModulator.x) * 0.06;
        sum += bright(texCoord + dir * ColorModulator.y) * 0.04;
    }
    fragColor = vec4(sum, 1.0);
}
