// Scene.mSurfaceLinesProgram: the floor grid lines.
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;

attribute vec4 a_Position;

varying vec3 v_Position;     // eye space

void main()
{
    v_Position = vec3(u_MVMatrix * a_Position);
    gl_Position = u_MVPMatrix * a_Position;
}
