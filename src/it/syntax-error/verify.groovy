assert new File(basedir, 'build.log').text.contains('Erreur de charement du template : src/tpl/bad.txt')
