#version 150

// The full screen quad of the screen passes: its corners are already in clip space (-1..1).

in vec3 Position;

// 0..1 across the screen, for sampling the screen-sized targets.
out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    texCoord = Position.xy * 0.5 + 0.5;
}
