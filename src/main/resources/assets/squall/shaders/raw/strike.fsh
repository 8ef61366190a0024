#version 150

// The light of a close strike on the scene around it, blended as destination times (1 + colour).
// ModelOffset is the strike's view-space position; ColorModulator the light's colour and, in a,
// its brightness.

uniform sampler2D SceneDepth;
uniform mat4 ProjMat;
uniform vec4 ColorModulator;
uniform vec3 ModelOffset;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(SceneDepth, texCoord).r;
    // The sky is lit by the sky's own flash.
    if (depth >= 1.0 || depth <= 0.0) {
        fragColor = vec4(0.0);
        return;
    }
#ifdef RENDERPEARL_DEPTH_IS_ZERO_TO_ONE
    float z = depth;
#else
    float z = depth * 2.0 - 1.0;
#endif
    vec4 view = inverse(ProjMat) * vec4(texCoord * 2.0 - 1.0, z, 1.0);
    float dist = length(view.xyz / view.w - ModelOffset);
    // Half as bright 40 blocks from the strike.
    float light = ColorModulator.a * 1.5 / (1.0 + dist * dist / 1600.0);
    // Alpha 0 leaves the target's alpha unchanged.
    fragColor = vec4(ColorModulator.rgb * light, 0.0);
}
