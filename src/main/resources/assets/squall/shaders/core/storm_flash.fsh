#version 150

// A thunder flash, added onto the sky: a bright patch around the direction in ColorModulator.rgb
// with brightness ColorModulator.a. TextureMat[0][3] is the storm clock in seconds.

uniform vec4 ColorModulator;
uniform mat4 TextureMat;

in vec3 direction;

out vec4 fragColor;

void main() {
    vec3 dir = normalize(direction);
    vec3 at = ColorModulator.rgb;
    float toward = dot(at, at) > 0.0 ? max(dot(dir, normalize(at)), 0.0) : 0.0;
    // A wide glow in the clouds with a brighter core.
    float light = 0.6 * pow(toward, 6.0) + pow(toward, 48.0);
    // The light flickers across the clouds.
    light *= 0.85 + 0.15 * sin(TextureMat[0][3] * 37.0 + dir.x * 7.0 + dir.z * 5.0);
    // Alpha 0 leaves the target's alpha as it was under the additive blend.
    fragColor = vec4(vec3(0.78, 0.84, 1.0) * light * ColorModulator.a, 0.0);
}
