#version 150

// Rain haze over the scene by depth, the glow of lights through it, the thunder flash lighting
// it and the dark edges of the screen, blended premultiplied: the scene keeps (1 - alpha) and
// the colour is added.
//
// ColorModulator: the haze tint in rgb, its density per block in a. ModelOffset: the most the haze
// covers (x), how much of that lies over the sky at the horizon (y), the glow strength (z).
// TextureMat: [0][0] the flash, [0][1] the vignette, [1][0] and [1][1] one texel of Glow.
// ModelViewMat is the camera's rotation, ProjMat its projection.

uniform sampler2D SceneDepth;
uniform sampler2D Glow;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 TextureMat;
uniform vec4 ColorModulator;
uniform vec3 ModelOffset;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(SceneDepth, texCoord).r;
#ifdef RENDERPEARL_DEPTH_IS_ZERO_TO_ONE
    float z = depth;
#else
    float z = depth * 2.0 - 1.0;
#endif
    vec2 ndc = texCoord * 2.0 - 1.0;
    mat4 unproject = inverse(ProjMat);
    float most = ModelOffset.x;
    float haze;
    // Nothing is drawn at either end of the depth range: there lies the sky.
    if (depth >= 1.0 || depth <= 0.0) {
        vec4 ray = unproject * vec4(ndc, 0.0, 1.0);
        vec3 dir = normalize(inverse(mat3(ModelViewMat)) * (ray.xyz / ray.w));
        float low = 1.0 - max(dir.y, 0.0);
        haze = most * ModelOffset.y * low * low;
    } else {
        vec4 view = unproject * vec4(ndc, z, 1.0);
        float dist = length(view.xyz / view.w);
        haze = most * (1.0 - exp(-ColorModulator.a * dist));
    }
    vec3 color = ColorModulator.rgb + TextureMat[0][0] * vec3(0.7, 0.75, 0.85);

    // The glow target is a quarter size; four taps half a texel apart smooth its blocks.
    vec2 texel = vec2(TextureMat[1][0], TextureMat[1][1]) * 0.5;
    vec3 glow = (texture(Glow, texCoord + texel).rgb + texture(Glow, texCoord - texel).rgb
            + texture(Glow, texCoord + vec2(texel.x, -texel.y)).rgb
            + texture(Glow, texCoord + vec2(-texel.x, texel.y)).rgb) * 0.25 * ModelOffset.z;

    float edge = TextureMat[0][1] * smoothstep(0.35, 1.0, length(texCoord - 0.5) * 1.41421);
    fragColor = vec4((color * haze + glow) * (1.0 - edge), 1.0 - (1.0 - haze) * (1.0 - edge));
}
