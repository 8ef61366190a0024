#version 150

// Rain streaks, splashes and drips. Positions are camera relative (ModelOffset shifts a mesh
// built around an anchor); UV0 spans the quad from -1 to 1 both ways, and Color carries the
// light, the warm tint, the shape and the opacity (see rain.fsh).

in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ModelOffset;

out vec2 texCoord;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position + ModelOffset, 1.0);
    texCoord = UV0;
    vertexColor = Color;
}
