// Scene.mSphereProgram: the sky dome, drawn through Object3d.
uniform mat4 u_MVPMatrix;

attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;

varying vec3 v_Direction;    // from the model's origin
varying vec2 v_TexCoordinate;

void main()
{
    v_Direction = a_Position.xyz;
    v_TexCoordinate = a_TexCoordinate;
    gl_Position = u_MVPMatrix * a_Position;
}
