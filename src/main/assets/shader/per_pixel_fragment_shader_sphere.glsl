// Scene.mSphereProgram: the sky is not lit. With a texture it shows the texture; without one it
// runs from a pale horizon to the material's diffuse colour overhead.
// The sky box reaches past 128 units, whose square is past mediump's range.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform vec4 u_MaterialDiffuse;
uniform sampler2D u_Texture;
uniform int u_hasTexture;    // 0: a texture is bound, 1: none

varying vec3 v_Direction;
varying vec2 v_TexCoordinate;

void main()
{
    if (u_hasTexture == 0) {
        gl_FragColor = texture2D(u_Texture, v_TexCoordinate);
    } else {
        float height = clamp(normalize(v_Direction).y, 0.0, 1.0);
        vec3 horizon = mix(u_MaterialDiffuse.rgb, vec3(1.0), 0.6);
        gl_FragColor = vec4(mix(horizon, u_MaterialDiffuse.rgb, sqrt(height)), 1.0);
    }
}
