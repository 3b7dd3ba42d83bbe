// Runs in Maven's initialize phase (gmavenplus): what the Android Gradle plugin would do here.
// 1. Compiles src/main/res together with the res/ of every AAR with Debian's aapt into the resource
//    APK that Robolectric loads, after rewriting (in a copy under target/) the aapt2-only syntax
//    that aapt v1 rejects.
// 2. Writes R.java for the app package and for each AAR package, all from one aapt run.
// 3. Puts each AAR's classes on the compile and test class paths as a jar.
import groovy.io.FileType
import groovy.xml.XmlSlurper
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

def ANDROID = 'http://schemas.android.com/apk/res/android'
def AAPT = 'http://schemas.android.com/aapt'
def XMLNS = 'http://www.w3.org/2000/xmlns/'
def base = project.basedir
def out = new File(project.build.directory, 'android')
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def appPackage = new XmlSlurper().parse(new File(base, 'src/main/AndroidManifest.xml')).@package.text()
def aars = project.artifacts.findAll { it.type == 'aar' }
out.mkdirs()

// Public framework resources (API 29): the only android resources aapt v1 can link against.
def publicFile = new File(out, 'framework-public.txt')
if (!publicFile.exists()) {
    publicFile.text = ['aapt', 'dump', 'resources', frameworkRes].execute().text.readLines().findResults {
        def m = it =~ /spec resource \S+ android:(\S+): flags=0x40000000/
        m.find() ? m.group(1) : null
    }.join('\n')
}
def publicNames = publicFile.readLines() as Set
def isKnown = { String value ->
    def m = value.trim() =~ /^[@?]\+?android:(?:(\w+)\/)?([\w.]+)$/
    !m.find() || publicNames.contains((m.group(1) ?: 'attr') + '/' + m.group(2))
}

def factory = DocumentBuilderFactory.newInstance()
factory.namespaceAware = true
def save = { doc, File file ->
    def transformer = TransformerFactory.newInstance().newTransformer()
    transformer.setOutputProperty(OutputKeys.ENCODING, 'UTF-8')
    transformer.transform(new DOMSource(doc), new StreamResult(file))
}
def elements = { node -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }.findAll { it instanceof Element } }
def removedStyleableAttrs = [] // [styleable, attr] pairs, put back into R with their framework ids

def rewrite = { File resDir ->
    resDir.eachFileRecurse(FileType.FILES) { File file ->
        if (!file.name.endsWith('.xml') || file.parentFile.name.startsWith('raw')) return
        def doc = factory.newDocumentBuilder().parse(file)
        def changed = false
        def inlineCount = 0
        def visit
        visit = { Element el ->
            elements(el).each { Element child ->
                def name = child.getAttribute('name')
                if (file.parentFile.name.startsWith('values')) {
                    if (child.tagName == 'id' && el.tagName == 'resources') {
                        doc.renameNode(child, null, 'item').setAttribute('type', 'id'); changed = true
                    } else if (name.startsWith('android:') && !isKnown('?' + name)) {
                        if (el.tagName == 'declare-styleable') removedStyleableAttrs << [el.getAttribute('name'), name.substring(8)]
                        el.removeChild(child); changed = true; return
                    } else if (elements(child).isEmpty() && !isKnown(child.textContent)) {
                        el.removeChild(child); changed = true; return
                    }
                } else {
                    (0..<child.attributes.length).collect { child.attributes.item(it) }.each { attr ->
                        def unknownName = attr.namespaceURI == ANDROID && !publicNames.contains('attr/' + attr.localName)
                        if (unknownName || !isKnown(attr.value)) { child.removeAttributeNode(attr); changed = true }
                    }
                    if (child.namespaceURI == AAPT && child.localName == 'attr') {
                        // An inline resource goes to a file of its own beside this one.
                        def inline = elements(child)[0]
                        def type = inline.tagName in ['objectAnimator', 'set', 'animator'] ? 'animator' : 'drawable'
                        def qualifiers = file.parentFile.name.contains('-') ? file.parentFile.name.substring(file.parentFile.name.indexOf('-')) : ''
                        def resName = file.name - '.xml' + '_inline_' + (inlineCount++)
                        def inlineDoc = factory.newDocumentBuilder().newDocument()
                        def root = inlineDoc.importNode(inline, true)
                        root.setAttributeNS(XMLNS, 'xmlns:android', ANDROID)
                        inlineDoc.appendChild(root)
                        def inlineDir = new File(resDir, type + qualifiers)
                        inlineDir.mkdirs()
                        save(inlineDoc, new File(inlineDir, resName + '.xml'))
                        el.setAttributeNS(ANDROID, name, "@$type/$resName")
                        el.removeChild(child); changed = true; return
                    }
                }
                visit(child)
            }
        }
        visit(doc.documentElement)
        if (changed) save(doc, file)
    }
}

// Each AAR's res/, manifest package and own symbols, unpacked once.
def libraries = aars.collect { a ->
    def dir = new File(out, "aar/${a.groupId}-${a.artifactId}")
    def zip = new ZipFile(a.file)
    if (!dir.exists()) {
        zip.entries().findAll { !it.directory && (it.name.startsWith('res/') || it.name in ['AndroidManifest.xml', 'R.txt']) }.each { e ->
            def target = new File(dir, e.name)
            target.parentFile.mkdirs()
            target.bytes = zip.getInputStream(e).bytes
        }
        dir.mkdirs()
        if (new File(dir, 'res').exists()) rewrite(new File(dir, 'res'))
    }
    zip.close()
    def manifest = new File(dir, 'AndroidManifest.xml')
    def rTxt = new File(dir, 'R.txt')
    [res: new File(dir, 'res'),
     pkg: manifest.exists() ? new XmlSlurper().parse(manifest).@package.text() : null,
     names: rTxt.exists() ? rTxt.readLines().findResults { it.trim() ? it.split(' ')[1] + '/' + it.split(' ')[2] : null } : []]
}
def removedFile = new File(out, 'removed-styleable-attrs.txt')
if (removedStyleableAttrs) removedFile.text = removedStyleableAttrs.collect { it.join(' ') }.join('\n')
removedStyleableAttrs = removedFile.exists() ? removedFile.readLines()*.split(' ') : []

// One aapt run: the resource APK and the symbol table for every R.
def gen = new File(out, 'gen')
gen.mkdirs()
def apk = new File(out, 'resources.ap_')
def command = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', new File(base, 'src/main/AndroidManifest.xml').path,
               '-I', frameworkRes, '-S', new File(base, 'src/main/res').path]
libraries.findAll { it.res.exists() }.each { command += ['-S', it.res.path] }
def assets = new File(base, 'src/test/assets')
if (assets.exists()) command += ['-A', assets.path]
command += ['-J', gen.path, '--output-text-symbols', gen.path, '-F', apk.path]
def process = command.execute()
def errors = new StringBuilder()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException('aapt failed:\n' + errors)

// Symbol table: type -> name -> value as R.txt writes it.
def table = [:].withDefault { [:] }
new File(gen, 'R.txt').eachLine { line ->
    def m = line =~ /^int(?:\[\])? (\w+) (\w+) (.*)$/
    if (m.find()) table[m.group(1)][m.group(2)] = m.group(3)
}
// Attributes that aapt v1 could not link go back into their styleables, sorted by id.
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
def frameworkAttrs = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
removedStyleableAttrs.groupBy { it[0] }.each { styleable, pairs ->
    def styleables = table['styleable']
    if (!styleables.containsKey(styleable)) return
    def oldIds = styleables[styleable].replaceAll(/[{}\s]/, '').split(',').findAll { it }.collect { Long.decode(it) }
    def newIds = (oldIds + pairs.collect { frameworkAttrs.getField(it[1]).getInt(null) as long }).sort()
    styleables.findAll { k, v -> k.startsWith(styleable + '_') && !v.startsWith('{') }.each { k, v ->
        styleables[k] = String.valueOf(newIds.indexOf(oldIds[v as int]))
    }
    pairs.each { styleables[styleable + '_android_' + it[1]] = String.valueOf(newIds.indexOf(frameworkAttrs.getField(it[1]).getInt(null) as long)) }
    styleables[styleable] = '{ ' + newIds.collect { String.format('0x%08x', it) }.join(', ') + ' }'
}

def sources = new File(project.build.directory, 'generated-sources/r')
def writeR = { String pkg, Map symbols ->
    def file = new File(sources, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    def text = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    symbols.each { type, entries ->
        text << "  public static final class $type {\n"
        entries.each { name, value -> text << "    public static int${value.startsWith('{') ? '[]' : ''} $name = $value;\n" }
        text << '  }\n'
    }
    file.text = text.append('}\n').toString()
}
writeR(appPackage, table)
libraries.findAll { it.pkg && it.names && it.pkg != appPackage }.groupBy { it.pkg }.each { pkg, libs ->
    def symbols = [:].withDefault { [:] }
    libs*.names.flatten().each { String typeName ->
        def (type, name) = typeName.split('/')
        if (table[type].containsKey(name)) symbols[type][name] = table[type][name]
    }
    if (table['styleable']) removedStyleableAttrs.each { pair ->
        def child = pair[0] + '_android_' + pair[1]
        if (symbols['styleable'].containsKey(pair[0])) symbols['styleable'][child] = table['styleable'][child]
    }
    writeR(pkg, symbols)
}
project.addCompileSourceRoot(sources.path)
// The stand-ins for what can't be had here compile with the main code; the examples, when asked for, with the tests.
project.addCompileSourceRoot(new File(base, 'stubs').path)
if (project.properties['examples']) project.addTestCompileSourceRoot(new File(base, 'examples').path)

// Robolectric reads the manifest, the resource APK and the package from this file.
def testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${apk.path}\nandroid_custom_package=$appPackage\n"

// Maven puts no AAR on a class path: each becomes a jar of its classes.jar and libs/*.jar.
def jars = new File(project.build.directory, 'aar-classes')
jars.mkdirs()
aars.each { a ->
    def jar = new File(jars, "${a.groupId}-${a.artifactId}-${a.version}.jar")
    if (!jar.exists()) {
        def zip = new ZipFile(a.file)
        def seen = [] as Set
        jar.withOutputStream { stream ->
            def output = new ZipOutputStream(stream)
            zip.entries().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }.each { e ->
                def input = new ZipInputStream(zip.getInputStream(e))
                for (def entry = input.nextEntry; entry != null; entry = input.nextEntry) {
                    if (entry.directory || !seen.add(entry.name)) continue
                    output.putNextEntry(new ZipEntry(entry.name))
                    output << input
                    output.closeEntry()
                }
            }
            if (seen.isEmpty()) output.putNextEntry(new ZipEntry('META-INF/'))
            output.finish()
        }
        zip.close()
    }
    a.file = jar
    a.artifactHandler.addedToClasspath = true
}
