#version 150

// The sky dome: a cube around the camera, drawn with the sky's model view.

in vec3 Position;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

// The direction from the camera, in the frame the dome is drawn in.
out vec3 direction;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    direction = Position;
}
