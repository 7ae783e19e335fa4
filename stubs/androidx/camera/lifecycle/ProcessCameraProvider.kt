// Stand-in for androidx.camera, served by no registry; a camera is not rebuilt.
package androidx.camera.lifecycle

class ProcessCameraProvider
