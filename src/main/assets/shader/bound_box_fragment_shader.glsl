// Scene.mBoundBoxProgram: one colour; its alpha (0.2) is blended by the caller.
precision mediump float;

uniform vec4 v_Color;

void main()
{
    gl_FragColor = v_Color;
}
