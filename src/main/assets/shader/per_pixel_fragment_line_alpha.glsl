// Scene.mSurfaceLinesProgram: the line colour, fading out with distance from the camera.
// Eye-space distances pass 128, whose square is past mediump's range.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform vec4 m_color;
uniform vec3 u_cameraPos;    // camera x, zoom, camera z

varying vec3 v_Position;

// World distances at which the fade starts and where the lines are gone.
const float FADE_START = 15.0;
const float FADE_END = 80.0;

void main()
{
    // The view matrix scales the world by the zoom, so dividing by it gives the world distance.
    float distance = length(v_Position) / max(u_cameraPos.y, 0.01);
    float alpha = 1.0 - smoothstep(FADE_START, FADE_END, distance);
    gl_FragColor = vec4(m_color.rgb, m_color.a * alpha);
}
