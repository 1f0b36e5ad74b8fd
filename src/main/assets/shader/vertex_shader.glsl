// Scene.mProgram: walls, floors, lines and furniture, lit per pixel.
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
uniform mat4 u_NMatrix;      // transpose(inverse(u_MVMatrix))

attribute vec4 a_Position;   // given as x, y, z; w is 1
attribute vec3 a_Normal;
attribute vec2 a_TexCoordinate;

varying vec3 v_Position;     // eye space
varying vec3 v_Normal;       // eye space
varying vec2 v_TexCoordinate;

void main()
{
    v_Position = vec3(u_MVMatrix * a_Position);
    v_Normal = vec3(u_NMatrix * vec4(a_Normal, 0.0));
    v_TexCoordinate = a_TexCoordinate;
    gl_Position = u_MVPMatrix * a_Position;
}
