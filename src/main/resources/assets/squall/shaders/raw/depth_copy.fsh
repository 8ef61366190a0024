#version 150

// Copies the main depth buffer, texel for texel, into the red channel of the R32F target.

uniform sampler2D Depth;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = vec4(texelFetch(Depth, ivec2(gl_FragCoord.xy), 0).r, 0.0, 0.0, 1.0);
}
