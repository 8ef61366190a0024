#version 150

// Color: r = brightness of the light, g = how warm it is (block light outshining the sky),
// b = shape (0 a streak, 0.5 a round drop, 1 a splash ring), a = opacity.
// A streak's texCoord.y runs from -1 at its tail to 1 at its head.

uniform vec4 ColorModulator;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float shape = vertexColor.b;
    float d = length(texCoord);
    float alpha;
    if (shape < 0.25) {
        // Thin across, fading toward the tail.
        alpha = (1.0 - abs(texCoord.x)) * (0.5 + 0.5 * texCoord.y);
    } else if (shape < 0.75) {
        alpha = 1.0 - smoothstep(0.5, 1.0, d);
    } else {
        alpha = clamp(1.0 - abs(d - 0.75) * 5.0, 0.0, 1.0);
    }
    if (alpha <= 0.0) discard;
    vec3 tint = mix(vec3(0.66, 0.72, 0.82), vec3(1.0, 0.8, 0.55), vertexColor.g)
            * max(vertexColor.r, 0.08);
    fragColor = vec4(tint, alpha * vertexColor.a) * ColorModulator;
}
