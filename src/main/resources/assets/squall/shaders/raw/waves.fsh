#version 150

// Ripple rings from footsteps and landed drops, added into the Waves target as the tilt they
// give the water (world x and z in red and green) and their brightness in blue.
// UV: the offset from the ring's centre in blocks. Vertex colour: r age / 2 s, g force, b seed,
// a size.

uniform sampler2D SceneDepth;

in vec3 viewPos;
in vec2 texCoord;
in vec4 vertexColor;
flat in mat4 invProj;

out vec4 fragColor;

void main() {
    // Drawn only where the scene's surface lies at the ring's height.
    vec2 uv = gl_FragCoord.xy / vec2(textureSize(SceneDepth, 0));
    float depth = texture(SceneDepth, uv).r;
#ifdef RENDERPEARL_DEPTH_IS_ZERO_TO_ONE
    float ndc = depth;
#else
    float ndc = depth * 2.0 - 1.0;
#endif
    vec4 scene = invProj * vec4(uv * 2.0 - 1.0, ndc, 1.0);
    if (abs(scene.z / scene.w - viewPos.z) > 0.3) discard;

    float age = vertexColor.r;
    float size = max(vertexColor.a, 0.05);
    float from = length(texCoord);
    float r = from / size;
    // Two rings spread out, slowing down, and fade by the time the age reaches two seconds.
    float fade = (1.0 - age) * (1.0 - age) * (0.3 + vertexColor.g);
    float wave = 0.0;
    for (int k = 0; k < 2; k++) {
        float d = r - 1.1 * sqrt(age) * (k == 0 ? 1.0 : 0.6);
        wave += sin(d * (16.0 + 6.0 * vertexColor.b)) * exp(-d * d * 40.0);
    }
    wave *= fade * (1.0 - smoothstep(1.0, 1.2, r));
    fragColor = vec4(texCoord / max(from, 1e-4) * wave * 0.5, abs(wave) * 0.5, 0.0);
}
