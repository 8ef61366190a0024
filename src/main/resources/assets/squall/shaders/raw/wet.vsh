#version 150

// The vertex shader of the wet ground, the window sheets and the footstep waves.

in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec3 localPos;
out vec3 viewPos;
out vec2 texCoord;
out vec4 vertexColor;
// For the fragments that turn the scene's depth back into distance.
flat out mat4 invProj;

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    localPos = Position;
    viewPos = view.xyz;
    texCoord = UV0;
    vertexColor = Color;
    invProj = inverse(ProjMat);
    // The meshes lie on the scene's own surfaces. Pulled a thousandth of the way toward the eye,
    // they keep their place on screen and win the depth test against the surface they cover.
    gl_Position = ProjMat * vec4(view.xyz * 0.999, 1.0);
}
