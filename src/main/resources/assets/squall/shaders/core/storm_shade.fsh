#version 150

// Storm darkness, multiplied onto the sky. ColorModulator.rgb is the sun's direction and .a how
// dark the storm is; TextureMat[0][0] is 1 while it snows.

uniform vec4 ColorModulator;
uniform mat4 TextureMat;

in vec3 direction;

out vec4 fragColor;

void main() {
    vec3 dir = normalize(direction);
    vec3 sun = ColorModulator.rgb;
    // Light through the clouds around the sun: the sky there darkens a third less.
    float toward = dot(sun, sun) > 0.0 ? max(dot(dir, normalize(sun)), 0.0) : 0.0;
    float dark = ColorModulator.a * (1.0 - 0.35 * toward * toward * toward);
    // Rain clouds are a dark blue-grey; snow clouds a lighter, even grey.
    vec3 cloud = mix(vec3(0.16, 0.18, 0.22), vec3(0.46, 0.46, 0.48), clamp(TextureMat[0][0], 0.0, 1.0));
    fragColor = vec4(mix(vec3(1.0), cloud, dark), 1.0);
}
