// Scene.mProgram: material colours under one light that moves with the camera, times the
// texture when one is bound.
// Eye-space distances pass 128, whose square is past mediump's range.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform vec4 u_MaterialAmbient;
uniform vec4 u_MaterialDiffuse;
uniform vec4 u_MaterialSpecular;
uniform float u_Shininess;
uniform sampler2D u_Texture;
uniform int u_hasTexture;    // 0: a texture is bound, 1: none

varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoordinate;

// Eye-space direction to the light: above the camera and a little to its left.
const vec3 LIGHT_DIR = vec3(-0.3, 0.6, 0.742);
const float LIGHT_AMBIENT = 0.45;
const float LIGHT_DIFFUSE = 0.6;
const float LIGHT_SPECULAR = 0.25;

void main()
{
    vec4 base = vec4(1.0);
    if (u_hasTexture == 0)
        base = texture2D(u_Texture, v_TexCoordinate);

    vec3 view = normalize(-v_Position);
    // Both sides of a face are lit alike; a draw without normals gets the view direction.
    float len = length(v_Normal);
    vec3 normal = len > 0.0 ? v_Normal / len : view;
    if (dot(normal, view) < 0.0)
        normal = -normal;

    vec3 light = normalize(LIGHT_DIR);
    float diffuse = max(dot(normal, light), 0.0);
    float specular = 0.0;
    if (diffuse > 0.0)
        specular = pow(max(dot(normal, normalize(light + view)), 0.0), max(u_Shininess, 1.0));

    vec3 color = base.rgb * (u_MaterialAmbient.rgb * LIGHT_AMBIENT
            + u_MaterialDiffuse.rgb * LIGHT_DIFFUSE * diffuse)
            + u_MaterialSpecular.rgb * LIGHT_SPECULAR * specular;
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), base.a * u_MaterialDiffuse.a);
}
